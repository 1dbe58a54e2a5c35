/*
 * Checks that the SharePlugin channel turns a book's title, content and url into a share for the
 * chosen platform, read back from ShareAction.getShares(). QQ gets the url as a link, titled and
 * described by the book, with the launcher icon as its thumbnail. WeChat also gets the content as
 * the share's text. A missing argument must give an error with no share made.
 */
package com.ixrenia.reader.third.share

import com.ixrenia.reader.ChannelTestBase
import com.ixrenia.reader.R
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Test

class SharePluginTest : ChannelTestBase() {
    private val book = mapOf("title" to "第一章", "content" to "一本好书", "url" to "https://example.com/b1")

    @Test
    fun shareQQReachesTheServiceWithALinkAndTheLauncherIcon() {
        call("SharePlugin", "shareQQ", book)
        // Reads the last share, the one this call made.
        val share = ShareAction.getShares().last()
        assertEquals(SHARE_MEDIA.QQ, share.platform)
        assertEquals(listOf("https://example.com/b1", "第一章", "一本好书", R.mipmap.ic_launcher),
            share.media.run { listOf(url, title, description, thumb.resId) })
    }

    @Test
    fun shareWechatReachesTheServiceWithTextAndLink() {
        call("SharePlugin", "shareWechat", book)
        val share = ShareAction.getShares().last()
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform)
        assertEquals(listOf("一本好书", "https://example.com/b1", "第一章", "一本好书"),
            listOf(share.text, share.media.url, share.media.title, share.media.description))
    }

    @Test
    fun aMissingArgumentFailsBeforeSharing() {
        // Compares counts rather than expecting an empty list, since the list may already hold
        // shares made before this test.
        val shares = ShareAction.getShares().size
        // Each platform is missing a different key, so both methods' argument checks are
        // exercised.
        assertEquals(DartExecutor.Reply.ERROR, call("SharePlugin", "shareQQ", book - "url").status)
        assertEquals(DartExecutor.Reply.ERROR, call("SharePlugin", "shareWechat", book - "title").status)
        assertEquals(shares, ShareAction.getShares().size)
    }
}
