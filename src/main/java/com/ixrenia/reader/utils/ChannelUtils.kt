package com.ixrenia.reader.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * The distribution channel the build was packaged for, read from the application's
 * `UMENG_CHANNEL` meta-data in the manifest.
 */
object ChannelUtils {
    private const val CHANNEL_META_KEY = "UMENG_CHANNEL"

    /**
     * An empty string when the manifest names no channel.
     */
    fun getChannelName(context: Context): String {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // get() and toString() keep a numeric channel that the manifest stores as an Integer.
            // metaData is null when the application declares no meta-data.
            appInfo.metaData?.get(CHANNEL_META_KEY)?.toString().orEmpty()
        } catch (_: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
