/*
 * Sends one ad event record per call to a stats endpoint as a form-encoded POST, without blocking
 * the caller. submit starts a new thread that runs postAdStat. postAdStat adds user id, device id,
 * channel and version code, read from the context, to the caller's fields, drops null entries and
 * writes the body through formEncode. Every failure, including a non-200 reply, ends in a log line
 * and is never retried or returned.
 */
package com.ixrenia.reader.ads

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.ixrenia.reader.utils.ChannelUtils
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 独立统计上报层
 *
 * - 独立线程发送，不影响广告生命周期
 * - 超时 5s，失败记日志不阻塞
 * - 上报端点：POST /reader/submitAdStatRecord (form-encoded)
 */
object AdStatReporter {
    private const val TAG = "AdStatReporter"
    /**
     * The same preferences file the Flutter side writes, whose keys below carry the flutter.
     * prefix.
     */
    private const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"
    private const val USER_INFO_KEY = "flutter.userInfo"
    private const val USER_ID_KEY = "flutter.currentUserId"
    private const val BASE_URL = "https://reader.example/reader/"

    fun submit(
        context: Context,
        eventId: String,
        requestId: String,
        adTraceId: String?,
        adType: String,
        adScene: String?,
        slotId: String?,
        eventType: String,
        eventResult: String?,
        errorCode: String? = null,
        errorMessage: String? = null,
        eventTime: Long? = null,
        durationMs: Int? = null,
        extraJson: String? = null,
    ) {
        // Each call creates its own thread with no pool or queue, so a burst of events opens that
        // many connections at once.
        Thread {
            postAdStat(
                eventId = eventId,
                requestId = requestId,
                adTraceId = adTraceId,
                adType = adType,
                adScene = adScene,
                slotId = slotId,
                eventType = eventType,
                eventResult = eventResult,
                errorCode = errorCode,
                errorMessage = errorMessage,
                context = context,
                eventTime = eventTime,
                durationMs = durationMs,
                extraJson = extraJson,
            )
        }.start()
    }

    private fun postAdStat(
        eventId: String,
        requestId: String,
        adTraceId: String?,
        adType: String,
        adScene: String?,
        slotId: String?,
        eventType: String,
        eventResult: String?,
        errorCode: String?,
        errorMessage: String?,
        context: Context,
        eventTime: Long?,
        durationMs: Int?,
        extraJson: String?,
    ) {
        var conn: HttpURLConnection? = null
        try {
            // filterValues drops null values, so optional fields are left out of the body instead
            // of being sent as the text null; eventTime defaults to the moment of sending, the
            // same clock as reportTime.
            val params = mapOf<String, Any?>(
                "eventId" to eventId,
                "requestId" to requestId,
                "adTraceId" to adTraceId,
                "adPlatform" to "pangle",
                "adType" to adType,
                "adScene" to adScene,
                "slotId" to slotId,
                "eventType" to eventType,
                "eventResult" to eventResult,
                "errorCode" to errorCode,
                "errorMessage" to errorMessage,
                "userId" to getUserId(context),
                "deviceId" to getDeviceId(context),
                "channel" to ChannelUtils.getChannelName(context),
                "versionCode" to getVersionCode(context),
                "platform" to "android",
                "eventTime" to (eventTime ?: System.currentTimeMillis()),
                "reportTime" to System.currentTimeMillis(),
                "durationMs" to durationMs,
                "extraJson" to extraJson,
            ).filterValues { it != null }

            val url = URL("$baseUrl$API_SUBMIT_AD_STAT_RECORD")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")

            // use closes the writer, which flushes the body before responseCode is read, and
            // reading responseCode sends the request and waits for the reply.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(formEncode(params))
            }

            val responseCode = conn.responseCode
            // Any status other than 200, including other 2xx codes, is only logged.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "submit ad stat failed, responseCode=$responseCode eventId=$eventId")
            }
        } catch (e: Throwable) {
            Log.w(TAG, "submit ad stat error, eventId=$eventId", e)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Resolves the user id in three steps: first a non-blank currentUserId, then the userId field
     * of the userInfo JSON, then the device ID, so a user with neither is reported under the same
     * value as deviceId.
     */
    private fun getUserId(context: Context): String? {
        val sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        // 优先使用 currentUserId
        val currentUserId = sp.getString(USER_ID_KEY, null)
        if (!currentUserId.isNullOrBlank()) return currentUserId

        // 降级从 userInfo JSON 提取
        val userInfoJson = sp.getString(USER_INFO_KEY, null)
        if (userInfoJson.isNullOrBlank()) return getDeviceId(context)

        return try {
            val json = JSONObject(userInfoJson)
            // optString gives an empty string for a missing key, and takeIf turns that, or a blank
            // value, into null.
            val userId = json.optString("userId").takeIf { it.isNotBlank() }
            if (userId.isNullOrBlank()) getDeviceId(context) else userId
        } catch (_: Throwable) {
            getDeviceId(context)
        }
    }

    private fun getDeviceId(context: Context): String? {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * On API 28 and later this reads longVersionCode and narrows it with toInt, while older
     * releases read versionCode; any failure yields null, and the filter then omits versionCode.
     */
    private fun getVersionCode(context: Context): Int? {
        return try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Joins key=value pairs with &, UTF-8 URL-encoding both sides after toString; for example
     * eventId "a b" and durationMs 120 become eventId=a+b&durationMs=120, because URLEncoder turns
     * a space into +.
     */
    private fun formEncode(params: Map<String, Any?>): String {
        return params.entries.joinToString("&") { entry ->
            "${urlEncode(entry.key)}=${urlEncode(entry.value.toString())}"
        }
    }

    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    // The system property reader.adStatBaseUrl, absent on a phone, points reports at another server.
    private val baseUrl: String
        get() = System.getProperty("reader.adStatBaseUrl") ?: BASE_URL

    private const val API_SUBMIT_AD_STAT_RECORD = "submitAdStatRecord"
}
