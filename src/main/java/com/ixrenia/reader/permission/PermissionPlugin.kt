/*
 * Answers Flutter calls on one method channel by asking a PermissionManager about storage
 * permissions or by opening the system settings page for this app. Each permission call builds a
 * fresh manager from the current activity and keeps it in a field, so the later permission
 * callback reads the manager from the most recent call. Outcomes are sent back through
 * invokeMethod on the same channel, either at once or when the activity reports through the
 * listeners registered on attach. An attached activity is required before any call.
 */
package com.ixrenia.reader.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Bridges the "PermissionPlugin" channel to runtime permission checks and the app settings page;
 * every outcome goes back to Dart as an "onGrantedResult" or "openSettingResult" call, while the
 * method result only answers that the call was taken.
 */
class PermissionPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener {

    private var channel: MethodChannel? = null
    /**
     * Request code for the settings launch; onActivityResult uses it to pick out its own result.
     */
    private val settingPageRequestCode = 1
    private val requestEnableBt = 2

    private var activity: Activity? = null

    private var currentType: String = ""
    private var permissionManager: PermissionManager? = null

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "PermissionPlugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        when (call.method) {
            "getPermissionState" -> {
                // A missing "type" argument makes this !! throw before any answer. The
                // success(null) below only confirms dispatch, and the status arrives later as
                // onGrantedResult.
                getPermissionState(call.argument<String>("type")!!)
                result.success(null)
            }
            "request" -> {
                requestPermission(call.argument<String>("type")!!)
                result.success(null)
            }
            "openSetting" -> {
                startAppSettingsForActivityResult()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Maps the manager's rationale code to a status for Dart: SHOW_RATIONALE_CODE becomes
     * ALLOW_REQUEST, DENIED_CODE becomes DENIED, and any other code, null included, becomes
     * GRANTED. Only READ_WRITE adds permissions, so any other type hands the manager an empty
     * list.
     */
    private fun getPermissionState(type: String) {
        val permissions = ArrayList<String>()
        if (type == PermissionRequestType.READ_WRITE.value) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // activity!! throws when no activity is attached, before onAttachedToActivity or after
        // onDetachedFromActivity. The manager is stored for onRequestPermissionsResult.
        permissionManager = PermissionManager.with(activity!!)
            .setNecessaryPermissions(permissions)
        val shouldShowRequestCode = permissionManager?.shouldShowRequestPermissionsCode
        when (shouldShowRequestCode) {
            PermissionManager.SHOW_RATIONALE_CODE -> {
                channel?.invokeMethod(
                    "onGrantedResult",
                    PermissionStatus.ALLOW_REQUEST.value
                )
            }
            PermissionManager.DENIED_CODE -> {
                channel?.invokeMethod("onGrantedResult", PermissionStatus.DENIED.value)
            }
            else -> {
                channel?.invokeMethod("onGrantedResult", PermissionStatus.GRANTED.value)
            }
        }
    }

    private fun requestPermission(type: String) {
        currentType = type
        val permissions = ArrayList<String>()
        if (type == PermissionRequestType.READ_WRITE.value) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        permissionManager = PermissionManager.with(activity!!)
            .setNecessaryPermissions(permissions)
        // If a permission is missing, the system dialog answers later through
        // onRequestPermissionsResult; otherwise GRANTED is sent at once with no dialog.
        if (permissionManager!!.isLackPermission()) {
            permissionManager!!.requestPermissions()
        } else {
            channel?.invokeMethod("onGrantedResult", PermissionStatus.GRANTED.value)
        }
    }

    private fun startAppSettingsForActivityResult() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package: URI picks which app's details screen opens, here this app's.
        intent.data = Uri.parse("package:" + activity!!.packageName)
        activity!!.startActivityForResult(intent, settingPageRequestCode)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null);
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Both listeners are added on every binding, so permission and settings results route back
        // here.
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * A configuration change brings a new activity and binding, which get the listeners again.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // Only this plugin's own request is answered, from the manager built by the last
        // getPermissionState or requestPermission call; other results are left to their owners.
        if (requestCode != PermissionManager.REQUEST_CODE) return false
        // The status is read again from the stored manager rather than from grantResults, with the
        // same mapping as getPermissionState; with no stored manager the result is not claimed.
        val shouldShowRequestCode = permissionManager?.shouldShowRequestPermissionsCode ?: return false
        when (shouldShowRequestCode) {
            PermissionManager.SHOW_RATIONALE_CODE -> {
                channel?.invokeMethod(
                    "onGrantedResult",
                    PermissionStatus.ALLOW_REQUEST.value
                )
            }
            PermissionManager.DENIED_CODE -> {
                channel?.invokeMethod("onGrantedResult", PermissionStatus.DENIED.value)
            }
            else -> {
                channel?.invokeMethod("onGrantedResult", PermissionStatus.GRANTED.value)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == settingPageRequestCode) {
            // Sent as true whatever resultCode the settings page returns.
            channel?.invokeMethod("openSettingResult", true)
        }
        // Returning true only for this code leaves other requests to other listeners.
        return requestCode == settingPageRequestCode
    }
}
