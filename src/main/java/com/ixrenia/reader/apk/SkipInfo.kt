package com.ixrenia.reader.apk

/**
 * What skipApp decodes from its JSON: the intent action, and extras whose values keep their JSON
 * types (numbers arrive as Double).
 */
data class SkipInfo(
    val action: String?,
    val params: Map<String, Any>,
)
