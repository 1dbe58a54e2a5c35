package com.ixrenia.reader.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Checks and asks for a set of runtime permissions on behalf of one activity.
 */
class PermissionManager private constructor(private val activity: Activity) {

    private var necessaryPermissions: List<String> = emptyList()

    /**
     * The necessary permissions not granted right now.
     */
    val deniedPermissions: List<String>
        get() = necessaryPermissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }

    /**
     * SHOW_RATIONALE_CODE when a denied permission may be asked for again with a rationale,
     * DENIED_CODE when some are denied and none may, GRANTED_CODE when none is denied.
     */
    val shouldShowRequestPermissionsCode: Int
        get() {
            val denied = deniedPermissions
            if (denied.isEmpty()) {
                return GRANTED_CODE
            }
            return if (denied.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
                SHOW_RATIONALE_CODE
            } else {
                DENIED_CODE
            }
        }

    fun setNecessaryPermissions(permissions: List<String>): PermissionManager {
        necessaryPermissions = permissions
        return this
    }

    fun isLackPermission(): Boolean = deniedPermissions.isNotEmpty()

    /**
     * Asks the system for the denied ones; the answer comes back to the activity's
     * onRequestPermissionsResult.
     */
    fun requestPermissions() {
        val denied = deniedPermissions
        if (denied.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toTypedArray(), REQUEST_CODE)
        }
    }

    companion object {
        const val REQUEST_CODE = 1001
        const val SHOW_RATIONALE_CODE = 10001
        const val DENIED_CODE = 1002
        const val GRANTED_CODE = 0

        fun with(activity: Activity): PermissionManager = PermissionManager(activity)
    }
}
