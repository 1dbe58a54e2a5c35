/*
 * Checks ApkInfoPlugin from Dart's side. Info methods answer with a separate call to Dart under an
 * answer name rather than through the reply. Navigation methods are checked through the intent the
 * activity was asked to start. Started intents are taken one at a time from the shadow's queue, so
 * each navigating call is followed by exactly one read.
 */
package com.ixrenia.reader.apk

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.ixrenia.reader.ChannelTestBase
import com.ixrenia.reader.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ApkInfoPluginTest : ChannelTestBase() {
    /**
     * Calls, then takes the one value sent under the answer name; single() fails if none came or
     * more than one did.
     */
    private fun answer(method: String, answer: String): Any? {
        call("ApkInfoPlugin", method)
        return sentToDart("ApkInfoPlugin", answer).single()
    }

    /** The intent the last call started: its action, data and whether it opens a new task. */
    private fun started(): Triple<String?, String?, Boolean> = shadowOf(activity).nextStartedActivity.run {
        Triple(action, dataString, flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun deviceAndAppInfoComeBackAsCallsToDart() {
        // The test writes ANDROID_ID itself, so getDeviceId can be checked to return exactly that
        // value as uuid.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals(Build.BRAND, answer("getDeviceBrand", "deviceBrand"))
        assertEquals(Build.VERSION.RELEASE, answer("getDeviceOSVersion", "deviceOSVersion"))
        assertEquals("9774d56d682e549c", answer("getDeviceId", "uuid"))
        assertEquals("1.0.0", answer("getVersionName", "versionNameResult"))
        assertEquals(1, answer("getVersionCode", "versionCodeResult"))
        assertEquals("com.ixrenia.reader", answer("getAppPackName", "appPackName"))
    }

    @Test
    fun marketPagesAndInstalledApps() {
        call("ApkInfoPlugin", "goToMarket", mapOf("package" to "com.example.books"))
        assertEquals(Triple(Intent.ACTION_VIEW, "market://details?id=com.example.books", true), started())
        // com.example.books is not installed in the test's package manager, so openAppOrMarket
        // falls back to the same market page as goToMarket.
        call("ApkInfoPlugin", "openAppOrMarket", mapOf("package" to "com.example.books"))
        assertEquals(Triple(Intent.ACTION_VIEW, "market://details?id=com.example.books", true), started())
        // For this app's own package a launch intent exists, and it resolves to MainActivity.
        call("ApkInfoPlugin", "openAppOrMarket", mapOf("package" to "com.ixrenia.reader"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun goToXiaomiMarketPrefersTheDeepLink() {
        val links = mapOf("xiaomiDeepLink" to "mimarket://details?id=com.ixrenia.reader", "serviceUrl" to "https://example.com/help")
        call("ApkInfoPlugin", "goToXiaomiMarket", links)
        assertEquals(Triple(Intent.ACTION_VIEW, "mimarket://details?id=com.ixrenia.reader", true), started())
        // An empty deep link makes the plugin fall back to serviceUrl, opened without
        // FLAG_ACTIVITY_NEW_TASK.
        call("ApkInfoPlugin", "goToXiaomiMarket", links + ("xiaomiDeepLink" to ""))
        assertEquals(Triple(Intent.ACTION_VIEW, "https://example.com/help", false), started())
    }

    @Test
    fun skipAppStartsTheActionWithTypedExtras() {
        // The params keep their JSON types: a string, a number and a boolean must arrive as
        // String, Int and Boolean extras.
        call("ApkInfoPlugin", "skipApp", mapOf("skipParams" to """{"action":"com.example.OPEN_BOOK","params":{"bookId":"b1","page":3,"vip":true}}"""))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.OPEN_BOOK", intent.action)
        assertEquals(listOf("b1", 3, true), listOf(intent.getStringExtra("bookId"), intent.getIntExtra("page", 0), intent.getBooleanExtra("vip", false)))
        assertEquals(listOf(true), sentToDart("ApkInfoPlugin", "skipResult"))
    }

    @Test
    fun skipAppAnswersFalseWhenNothingHandlesIt() {
        // With activity checking on, Robolectric throws when no activity matches an intent; the
        // plugin must answer skipResult false and leave nothing started.
        shadowOf(activity.application).checkActivities(true)
        call("ApkInfoPlugin", "skipApp", mapOf("skipParams" to """{"action":"com.example.NOTHING","params":{}}"""))
        assertEquals(listOf(false), sentToDart("ApkInfoPlugin", "skipResult"))
        assertTrue(shadowOf(activity).nextStartedActivity == null)
    }
}
