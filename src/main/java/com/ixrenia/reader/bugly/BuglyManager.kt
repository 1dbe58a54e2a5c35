/*
 * Sets up Tencent Bugly crash reporting and forwards user ids and caught exceptions to it. init
 * runs only in the main process and needs a non-blank app id. It builds a UserStrategy with
 * channel, package name and version, then sets the initialized flag. setUserId and both post
 * methods do nothing until that flag is set, and the post methods return false in that case. The
 * default user id comes from the Flutter shared_preferences store, where Dart keys are saved with
 * the flutter. prefix.
 */
package com.ixrenia.reader.bugly

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.ixrenia.reader.utils.ChannelUtils
import com.tencent.bugly.crashreport.CrashReport

object BuglyManager {
    private const val TAG = "BuglyManager"
    private const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"
    private const val USER_ID_KEY = "flutter.currentUserId"
    private const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"

    /**
     * Volatile, so a value set on one thread is seen by calls made on others.
     */
    @Volatile
    private var initialized = false

    /**
     * The default userId is read from preferences only when the caller omits the argument. A
     * second call after initialization only refreshes the user id.
     */
    fun init(context: Context, userId: String? = getCachedUserId(context)) {
        val appContext = context.applicationContext
        if (initialized) {
            setUserId(appContext, userId)
            return
        }

        if (!isMainProcess(appContext)) {
            Log.d(TAG, "Skip Bugly init outside main process")
            return
        }

        // A blank id skips initialization, which leaves every later call a no-op.
        if (BUGLY_APP_ID.isBlank()) {
            Log.w(TAG, "Skip Bugly init because BUGLY_APP_ID is empty")
            return
        }

        val strategy = CrashReport.UserStrategy(appContext).apply {
            setAppChannel(ChannelUtils.getChannelName(appContext))
            setAppPackageName(appContext.packageName)
            setAppVersion(getVersionName(appContext))
        }

        CrashReport.initCrashReport(
            appContext,
            BUGLY_APP_ID,
            false,
            strategy,
        )
        initialized = true
        setUserId(appContext, userId)
    }

    fun setUserId(context: Context, userId: String?) {
        if (!initialized) return
        // A null id is sent to Bugly as an empty string.
        CrashReport.setUserId(context.applicationContext, userId.orEmpty())
    }

    fun postNativeTestException(context: Context, userId: String?): Boolean {
        if (!initialized) return false

        // The exception is created but never thrown, so its stack trace records this call site.
        val exception = IllegalStateException("Bugly native test exception")
        setUserId(context, userId)
        CrashReport.postException(
            Thread.currentThread(),
            8,
            "BuglyNativeTestException",
            exception.message.orEmpty(),
            Log.getStackTraceString(exception),
            linkedMapOf(
                "fatal" to "false",
                "channel" to ChannelUtils.getChannelName(context.applicationContext),
                "userId" to userId.orEmpty(),
            ),
        )
        return true
    }

    fun postDartException(
        context: Context,
        errorType: String,
        errorMessage: String,
        stack: String,
        fatal: Boolean,
        userId: String?,
    ): Boolean {
        if (!initialized) return false

        setUserId(context, userId)
        CrashReport.postException(
            Thread.currentThread(),
            8,
            errorType,
            errorMessage,
            stack,
            linkedMapOf(
                "fatal" to fatal.toString(),
                "channel" to ChannelUtils.getChannelName(context.applicationContext),
                "userId" to userId.orEmpty(),
            ),
        )
        return true
    }

    private fun isMainProcess(context: Context): Boolean {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            getCurrentProcessNameCompat(context)
        }

        // A null process name counts as main, so a failed lookup still allows init. For example, a
        // process named pkg:remote differs from pkg and is skipped.
        return processName == null || processName == context.packageName
    }

    private fun getCurrentProcessNameCompat(context: Context): String? {
        val processId = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return null

        // Returns null when runningAppProcesses is null or when no entry has this pid.
        return activityManager.runningAppProcesses
            ?.firstOrNull { it.pid == processId }
            ?.processName
    }

    /**
     * A stored empty string is returned as null, as if no id were cached.
     */
    private fun getCachedUserId(context: Context): String? {
        return context
            .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(USER_ID_KEY, null)
            ?.takeIf { it.isNotEmpty() }
    }

    private fun getVersionName(context: Context): String {
        // Any failure, or a null versionName, yields an empty version string.
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
