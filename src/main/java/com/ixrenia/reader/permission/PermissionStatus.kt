/*
 * Gives each permission outcome a fixed integer code, from GRANTED at 0 to ALLOW_REQUEST at 2.
 */
package com.ixrenia.reader.permission

enum class PermissionStatus(val value: Int) {

    GRANTED(0),

    DENIED(1),

    ALLOW_REQUEST(2)
}
