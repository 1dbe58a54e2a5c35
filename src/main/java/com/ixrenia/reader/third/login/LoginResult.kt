/*
 * Status code plus nullable payload text that LoginPlugin encodes to JSON for Dart.
 */
package com.ixrenia.reader.third.login

data class LoginResult(val code: Int, val result: String?)
