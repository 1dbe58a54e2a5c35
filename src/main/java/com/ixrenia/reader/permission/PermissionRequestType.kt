/*
 * Lists the kinds of permission request, each tied to a string value; read-and-write is the only
 * one.
 */
package com.ixrenia.reader.permission

enum class PermissionRequestType(val value: String) {
    READ_WRITE("readAndWrite")
}
