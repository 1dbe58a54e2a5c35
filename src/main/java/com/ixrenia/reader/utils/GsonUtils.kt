package com.ixrenia.reader.utils

import com.google.gson.Gson

/**
 * One shared Gson for every JSON string that crosses the channels.
 */
object GsonUtils {
    /**
     * Gson instances hold no per-call state, so one instance can serve every thread.
     */
    val gson: Gson = Gson()
}
