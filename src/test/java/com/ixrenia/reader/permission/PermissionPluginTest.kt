/*
 * Checks PermissionPlugin against Robolectric's permission shadows. The state is read back as the
 * last onGrantedResult value sent to Dart. Requests show up as the shadow's last requested
 * permission. System answers are fed in by calling onRequestPermissionsResult on the activity, as
 * the system would after its dialog.
 */
package com.ixrenia.reader.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import com.ixrenia.reader.ChannelTestBase
import io.flutter.embedding.engine.dart.DartExecutor.Reply
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PermissionPluginTest : ChannelTestBase() {
    /**
     * readAndWrite stands for these two storage permissions in this order, and the request check
     * compares them as an array.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private val readAndWrite = mapOf("type" to "readAndWrite")

    private fun state(): Any? {
        call("PermissionPlugin", "getPermissionState", readAndWrite)
        return sentToDart("PermissionPlugin", "onGrantedResult").last()
    }

    @Test
    fun getPermissionStateFollowsTheStoragePermissions() {
        assertEquals(PermissionStatus.DENIED.value, state())
        // Once the system would show a rationale, the state moves from DENIED to ALLOW_REQUEST.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        assertEquals(PermissionStatus.ALLOW_REQUEST.value, state())
        shadowOf(activity.application).grantPermissions(*storage)
        assertEquals(PermissionStatus.GRANTED.value, state())
    }

    @Test
    fun requestAsksTheSystemAndAnswersWithItsResult() {
        assertEquals(Reply.SUCCESS, call("PermissionPlugin", "request", readAndWrite).status)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(storage, asked.requestedPermissions)
        // The request alone sends nothing to Dart; the answer waits for the system's result.
        assertEquals(emptyList<Any?>(), sentToDart("PermissionPlugin", "onGrantedResult"))

        shadowOf(activity.application).grantPermissions(*storage)
        // The shadow grant and the result callback come together, as both would follow the user's
        // choice in the dialog.
        activity.onRequestPermissionsResult(asked.requestCode, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionStatus.GRANTED.value), sentToDart("PermissionPlugin", "onGrantedResult"))
    }

    @Test
    fun anotherRequestsResultIsLeftToItsOwner() {
        val camera = arrayOf(Manifest.permission.CAMERA)
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // A result for another request code and permission, whether or not a storage request is
        // pending, must not answer Dart.
        activity.onRequestPermissionsResult(7, camera, granted)
        call("PermissionPlugin", "request", readAndWrite)
        activity.onRequestPermissionsResult(7, camera, granted)
        assertEquals(emptyList<Any?>(), sentToDart("PermissionPlugin", "onGrantedResult"))
    }

    @Test
    fun requestAnswersAtOnceWhenNothingLacks() {
        shadowOf(activity.application).grantPermissions(*storage)
        call("PermissionPlugin", "request", readAndWrite)
        assertEquals(listOf(PermissionStatus.GRANTED.value), sentToDart("PermissionPlugin", "onGrantedResult"))
        // When both permissions are held, nothing is asked of the system.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun openSettingOpensThisAppsPageAndAnswersOnReturn() {
        call("PermissionPlugin", "openSetting")
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.ixrenia.reader"), listOf(intent.action, intent.dataString))
        assertEquals(emptyList<Any?>(), sentToDart("PermissionPlugin", "openSettingResult"))
        // The settings page returns RESULT_CANCELED with no data, and the plugin still answers
        // true once the looper runs.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf(true), sentToDart("PermissionPlugin", "openSettingResult"))
    }
}
