/*
 * Tests a reader platform view that is created before each test and fed the way the Flutter side
 * feeds it. Chapter files and the catalog are written under the app's storage dir in
 * book/<user>/b1/, methods are called on the view's channel, and touches go to the window's decor
 * view. The view's state is read with getCurrentPageText, condensed by at() into chapter, page
 * type and index, and what the view sent to Dart is read back by method name. Pixels are checked
 * on frames drawn into bitmaps, which the native graphics mode renders for real.
 */
package com.ixrenia.reader.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.google.gson.Gson
import com.ixrenia.reader.ChannelTestBase
import com.ixrenia.reader.drag
import com.ixrenia.reader.fileManager.FileUtils
import com.ixrenia.reader.tap
import io.flutter.embedding.engine.dart.DartExecutor
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The reader view as the Flutter side drives it over `com.ixrenia.reader/reader_1`: one test a
 * job, then the rules they rest on (pagination, where purchase pages go, cancelled drags, stale
 * chapter turns). Preloads run at once (io work on the calling thread) and land on the main looper.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReaderTest : ChannelTestBase() {
    /**
     * The view id 1 from createReader makes up this channel name; a view with id 2 answers on
     * reader_2.
     */
    private val channel = "com.ixrenia.reader/reader_1"
    private val gson = Gson()

    /** A chapter of many pages: distinct paragraphs, a blank line and one with spaces. */
    private val long = (1..30).joinToString("\n") { i ->
        "第${"一二三四五六七八九十"[i % 10]}${"甲乙丙"[i % 3]}段，" + "山路很长，她走了很久。".repeat(i % 4 + 1)
    } + "\n  \n山 中 来 信。"

    @Before
    fun createReader() {
        // Set before the view is created, so work the view starts on the io scheduler already runs
        // at once.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        activity.flutterEngine.platformViewRegistry
            .createView("com.ixrenia.reader/reader", 1, hashMapOf("bgColor" to "#F5EFDC"))
        // Lets the main looper attach and lay out the view before any test sends bookInfo.
        idle()
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    // --- jobs ---

    @Test
    fun opensABookWhoseFilesTheFlutterSideWrites() {
        // A 30×40 red cover in the cache dir, so the first page can be checked for red once Glide
        // has loaded it.
        val pic = File(activity.cacheDir, "cover.png")
        pic.outputStream().use {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // An open with no reading chapter asks Dart for the catalog with isNeedCallback true; with
        // a catalog file and a reading chapter, the flag is false.
        open(pic = pic.path)
        assertEquals(listOf("{\"isNeedCallback\":true}"), sent("requestChapterList"))
        call("chapterListResult", mapOf("list" to list(ch(1), ch(2))))
        // The view asks for c1 and c2 in one requestChapters call, and only the first is marked
        // isNeedCallback.
        val asked = gson.fromJson(sent("requestChapters").single() as String, List::class.java)
        assertEquals(listOf("c1" to true, "c2" to false),
            asked.map { (it as Map<*, *>)["chapter"].let { c -> (c as Map<*, *>)["chapterId"] } to it["isNeedCallback"] })
        chapter(1, long)
        chapter(2)
        // The chapter files exist only from here on, and requestChapterResult for c1 makes the
        // view read them and show the FIRST page.
        assertEquals(true, call("requestChapterResult", mapOf("chapterId" to "c1", "isNeedRetry" to true)))
        assertEquals("c1 FIRST 0", at())
        assertEquals(mapOf("pageType" to "FIRST", "chapterId" to "c1", "pageIndex" to 0), sent("currentPageChanged").last())
        assertEquals("{\"chapterId\":\"c1\",\"pageIndex\":0}", sent("updateBookLocalConfig").last())
        // The test waits for red at pixel (360, 580), where the cover appears on the FIRST page;
        // Glide decodes off the main thread, so real time must pass.
        waitUntil { frame().getPixel(360, 580) == Color.RED }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(false, sent("showLoading").last())

        // Taps stop once c2's end is reached, within 20 tries; c2 is one short paragraph, so its
        // LAST page has index 1.
        repeat(20) { if (!at().startsWith("c2 LAST")) tap(RIGHT) }
        assertEquals("c2 LAST 1", at())
        // Tapped at 684 px, where the LAST page has its back-to-reading control.
        tap(360f, 684f)
        assertEquals(1, sent("backToReading").size)
    }

    @Test
    fun turnsPagesByTapsAndDrags() {
        catalog(ch(1), ch(2), ch(3))
        chapter(1, long)
        chapter(2)
        chapter(3)
        // With the catalog and chapters already on disk, the view opens at c1 without waiting on
        // the catalog answer.
        open(reading = "c1")
        assertEquals(listOf("{\"isNeedCallback\":false}"), sent("requestChapterList"))
        // A middle tap opens the menu, and each of the two page taps that follow sends hideMenu.
        tap(MID)
        assertEquals(1, sent("showMenuStatus").size)
        tap(RIGHT)
        assertEquals("c1 CONTENT 1", at())
        tap(LEFT)
        assertEquals("c1 FIRST 0", at())
        assertEquals(2, sent("hideMenu").size)
        // A drag from 600 to 250 turns forward one page; the next one comes back to 450 before
        // lifting, which cancels the turn.
        drag(600f, 250f)
        assertEquals("c1 CONTENT 1", at())
        drag(600f, 250f, 450f)
        assertEquals("c1 CONTENT 1", at())

        // Each mode shows its turn: COVER and SIMULATION are still moving 100 ms after a tap
        for (mode in listOf("NONE", "COVER", "SIMULATION")) {
            // Each pass compares three frames: before the tap, 100 ms in and a second later. Only
            // NONE has reached its end state at 100 ms.
            call("updatePageMode", mapOf("config" to config(mode)))
            val before = frame()
            tap(RIGHT)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val during = frame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertFalse(mode, during.sameAs(before))
            assertEquals(mode, mode == "NONE", during.sameAs(frame()))
        }

        // The index of c1's last page depends on the layout, so it is read from pageCount rather
        // than fixed.
        val last = page()["pageCount"] as Int - 1
        repeat(last) { if (at() != "c1 CONTENT $last") tap(RIGHT) }
        assertEquals("c1 CONTENT $last", at())
        tap(RIGHT)
        assertEquals("c2 CONTENT 0", at())
        // Entering chapter 2 preloaded chapter 3: the turn shows those pages, not the file changed since
        assertEquals("CONTENT", (call("getNextChapterFirstTtsWindowText") as Map<*, *>)["pageType"])
        // Rewriting c3's file after the preload must not change what appears on turning into c3.
        chapter(3, "改过的正文。")
        tap(RIGHT)
        assertEquals("丙章的正文。", page()["text"])
        // Turning back from c2's first page lands on c1's last page, not its first.
        tap(LEFT)
        assertEquals("c2 CONTENT 0", at())
        tap(LEFT)
        assertEquals("c1 CONTENT $last", at())
    }

    @Test
    fun layoutSettingsRedrawAndRepaginate() {
        catalog(ch(1), ch(2))
        chapter(1, long)
        open(reading = "c1")
        tap(RIGHT)
        // Each step enlarges font, margin or spacing on top of the previous config, so the page
        // count must rise at each step.
        var count = page()["pageCount"] as Int
        for ((method, config) in listOf("updateFontSize" to config(font = 24), "updateMargin" to config(font = 24, margin = 60),
            "updateSpace" to config(font = 24, margin = 60, space = 40))) {
            call(method, mapOf("config" to config))
            assertTrue(method, page()["pageCount"] as Int > count)
            count = page()["pageCount"] as Int
        }
        call("updateBg", mapOf("config" to config(bg = "#1E2329")))
        // A point at the left edge, where the new background colour is expected.
        assertEquals(Color.parseColor("#1E2329"), frame().getPixel(5, 640))
        // Another user has no copy of the chapter: the new layout shows the error page.
        call("updateCacheUserId", mapOf("cacheUserId" to "u2"))
        call("updateMargin", mapOf("config" to config(font = 24)))
        val asked = sent("requestChapters").size
        // The retry on the error page asks Dart for the chapter once more.
        tap(RETRY.first, RETRY.second)
        assertEquals(asked + 1, sent("requestChapters").size)
    }

    @Test
    fun catalogUserAndBookCalls() {
        catalog(ch(1), ch(2), ch(3))
        (1..4).forEach { chapter(it) }
        open(reading = "c1")
        // skipChapter takes a zero-based index, so 2 jumps to c3, the last chapter, whose LAST
        // page is index 1.
        call("skipChapter", mapOf("index" to 2))
        tap(RIGHT)
        assertEquals("c3 LAST 1", at())
        // Adding c4 while on c3's LAST page moves the reader straight on to c4's first page.
        assertEquals(true, call("updateChapterList", mapOf("list" to list(ch(1), ch(2), ch(3), ch(4)))))
        assertEquals("c4 CONTENT 0", at())
        // Cutting the list below the current chapter moves the reader to the new last chapter, c2,
        // and reports it with newChapterId.
        call("updateChapterList", mapOf("list" to list(ch(1), ch(2))))
        assertEquals(listOf("c2"), sent("newChapterId"))
        assertEquals("c2 CONTENT 0", at())
        // With c2 now last there is no next chapter, so the page type comes back empty.
        assertEquals("", (call("getNextChapterFirstTtsWindowText") as Map<*, *>)["pageType"])
        // An empty unlock list is refused, and a list with c3 restores a next chapter.
        assertEquals(false, call("updateChapterListForUnlock", mapOf("list" to "[]")))
        assertEquals(true, call("updateChapterListForUnlock", mapOf("list" to list(ch(1), ch(2), ch(3)))))
        assertEquals("c3", (call("getNextChapterFirstTtsWindowText") as Map<*, *>)["chapterId"])

        // Chapter files are kept per user dir; after switching cacheUserId to u2, the reader reads
        // u2's copy of c1.
        chapter(1, "另一个用户的正文。", user = "u2")
        call("updateCacheUserId", mapOf("cacheUserId" to "u2"))
        call("skipChapter", mapOf("index" to 0))
        tap(RIGHT)
        assertEquals("另一个用户的正文。", page()["text"])

        // After closeBook, reopening reads the catalog from disk again and restores c2.
        call("closeBook")
        open(reading = "c2")
        assertEquals("{\"isNeedCallback\":false}", sent("requestChapterList").last())
        assertEquals("c2 CONTENT 0", at())
    }

    @Test
    fun purchasePageOffersAndUnlocks() {
        catalog(ch(1), ch(2, 10), ch(3, 10))
        chapter(1)
        open(reading = "c1")
        tap(RIGHT)
        tap(RIGHT)
        // c2 has gold 10 and no access fields, so turning past c1 shows its purchase page,
        // reported with index 2.
        assertEquals("c2 VIP 2", at())
        val frames = mutableListOf<Bitmap>()
        val taps = mutableListOf<String>()
        // Each offer mode is drawn, then its buy and auto-buy spots are tapped, and the Dart calls
        // those two taps made are recorded in order.
        for ((mode, owned) in listOf("CHAPTER_COIN" to false, "WHOLE_BOOK_CASH" to false, "WHOLE_BOOK_CASH" to true,
            "OFFER_LOADING" to false, "OFFER_ERROR" to false, "NOVEL_UNAVAILABLE" to false)) {
            call("updatePurchaseOffer", mapOf("purchaseMode" to mode, "displayPrice" to "¥12",
                "alreadyEntitled" to owned, "canPurchase" to true, "policyVersion" to 1))
            frames += frame()
            val calls = dart.callsToDart.size
            tap(BUY.first, BUY.second)
            tap(AUTO.first, AUTO.second)
            taps += dart.callsToDart.drop(calls).joinToString { it.method }
        }
        // Only CHAPTER_COIN answers both spots with buy and auto-buy. WHOLE_BOOK_CASH offers the
        // whole book until alreadyEntitled is true, and OFFER_ERROR turns the buy spot into a
        // retry. A spot with nothing under it opens the menu.
        assertEquals(listOf("buyNext, autoBuyNext", "buyWholeBook, showMenuStatus", "showMenuStatus, showMenuStatus",
            "showMenuStatus, showMenuStatus", "retryPurchaseOffer, showMenuStatus", "showMenuStatus, showMenuStatus"), taps)
        // Each frame maps to the index of the first frame equal to it, so six distinct indexes
        // means no two modes drew the same page.
        assertEquals(6, frames.distinctBy { f -> frames.indexOfFirst { it.sameAs(f) } }.size)
        assertEquals("c2", gson.fromJson(sent("buyNext").single() as String, Map::class.java)["chapterId"])
        assertEquals(mapOf("bookId" to "b1", "chapterId" to "c2"), sent("buyWholeBook").single())

        call("updatePurchaseOffer", mapOf("purchaseMode" to "CHAPTER_COIN"))
        // A pixel near the auto-buy spot, which must change once the switch is toggled.
        val mark = frame().getPixel(256, 753)
        tap(AUTO.first, AUTO.second)
        // The CHAPTER_COIN pass above turned auto-buy on, and this tap turns it off.
        assertEquals(listOf(true, false), sent("autoBuyNext"))
        assertNotEquals(mark, frame().getPixel(256, 753))

        chapter(2)
        // verifyChapterAccess runs first, with c2's file now on disk, so reloadUnlockedChapter can
        // replace the purchase page with c2's text.
        call("verifyChapterAccess", mapOf("chapterId" to "c2"))
        assertEquals(true, call("reloadUnlockedChapter", mapOf("chapterId" to "c2")))
        assertEquals("c2 CONTENT 0", at())
        assertEquals("乙章的正文。", page()["text"])
        // With isAutoBuyNext on, reaching c3 still shows its purchase page, but Dart is asked for
        // c3 with isNeedBuy true.
        call("updateConfig", mapOf("config" to config(autoBuy = true)))
        tap(RIGHT)
        assertEquals("c3 VIP 1", at())
        val asked = gson.fromJson(sent("requestChapters").last() as String, List::class.java).single() as Map<*, *>
        assertEquals(listOf("c3", true), listOf((asked["chapter"] as Map<*, *>)["chapterId"], asked["isNeedBuy"]))
    }

    @Test
    fun aTurnWaitsForAChapterNotYetOnDisk() {
        catalog(ch(1), ch(2), ch(3), ch(4))
        chapter(1)
        open(reading = "c1")
        // c2 is in the catalog but not on disk, so the second tap stays on c1's last page and asks
        // Dart for c2 through requestChapterForTurn.
        tap(RIGHT)
        tap(RIGHT)
        assertEquals("c1 CONTENT 1", at())
        val request = sent("requestChapterForTurn").single() as Map<*, *>
        assertEquals(listOf("b1", "c2", 1), listOf(request["bookId"], request["chapterId"], request["chapterPosition"]))
        assertEquals(true, call("hasPendingChapterTurn"))
        // Another tap while the turn waits sends no second request.
        tap(RIGHT)
        assertEquals(1, sent("requestChapterForTurn").size)
        chapter(2)
        // An id that is not the pending one is refused, and the turn keeps waiting for its own.
        assertEquals(false, call("completeChapterTurnLoad", mapOf("requestId" to "TURN_0_1_1", "chapterId" to "c2", "success" to true)))
        assertEquals(true, call("completeChapterTurnLoad", mapOf("requestId" to request["requestId"], "chapterId" to "c2", "success" to true)))
        assertEquals("c2 CONTENT 0", at())
        assertEquals(false, call("hasPendingChapterTurn"))

        // prepareNextChapterCache answers false while c3 has no file and true once it has one.
        assertEquals(false, call("prepareNextChapterCache", mapOf("chapterId" to "c3")))
        chapter(3)
        assertEquals(true, call("prepareNextChapterCache", mapOf("chapterId" to "c3")))
        // The turn shows the content prepared above, not the file rewritten since.
        chapter(3, "改过的正文。")
        tap(RIGHT)
        assertEquals("丙章的正文。", page()["text"])
        chapter(4)
        // The TTS preload fixes c4's content in the same way before its file is rewritten.
        assertEquals(true, call("preloadNextChapterForTts"))
        chapter(4, "改过的正文。")
        tap(RIGHT)
        assertEquals("丁章的正文。", page()["text"])
    }

    @Test
    fun readAloudText() {
        catalog(ch(1), ch(2), ch(3))
        chapter(1, long)
        chapter(2)
        open(reading = "c1")
        // The FIRST page has no text for reading aloud.
        assertEquals(listOf("FIRST", ""), page().let { listOf(it["pageType"], it["text"]) })
        tap(RIGHT)
        val text1 = page()["text"] as String
        val text2 = (call("getNextPageTextForTts") as Map<*, *>)["text"] as String
        assertTrue(text1.startsWith("第二乙段，山路很长") && text2.isNotEmpty())
        // Startup mode reads only the current page, after the chapter title and a blank line;
        // window page indexes are page indexes within the chapter.
        val startup = call("getCurrentTtsWindowText", mapOf("mode" to "startup")) as Map<*, *>
        assertEquals(listOf("第1章\n\n$text1", listOf(1), "startup"),
            listOf(startup["text"], startup["windowPageIndexes"], startup["windowMode"]))
        // Normal mode starts at the same page and takes the following page into the window as
        // well.
        val normal = call("getCurrentTtsWindowText", mapOf("mode" to "normal")) as Map<*, *>
        assertEquals(listOf(1, 2), (normal["windowPageIndexes"] as List<*>).take(2))
        assertTrue((normal["text"] as String).startsWith("第1章\n\n$text1"))
        val from2 = call("getTtsWindowTextFromPage", mapOf("pageIndex" to 2, "mode" to "normal")) as Map<*, *>
        assertEquals(2, from2["windowStartPageIndex"])
        assertTrue((from2["text"] as String).startsWith(text2))
        // The first call on the next chapter reports PREPARING while c2 is loaded, and the second
        // call gets its text.
        assertEquals(listOf("PREPARING", "c2"), (call("getNextChapterFirstTtsWindowText") as Map<*, *>).let { listOf(it["pageType"], it["chapterId"]) })
        assertEquals("第2章\n\n乙章的正文。", (call("getNextChapterFirstTtsWindowText") as Map<*, *>)["text"])

        // Two taps while locked stay on page 1 and send a single ttsPageTurnBlocked.
        call("setTtsPageTurnLocked", mapOf("locked" to true))
        tap(RIGHT)
        tap(RIGHT)
        assertEquals("c1 CONTENT 1", at())
        assertEquals(1, sent("ttsPageTurnBlocked").size)
        // turnToNextPageForTts turns even while locked, and the page it reaches holds the text
        // getNextPageTextForTts gave before.
        assertEquals(true, call("turnToNextPageForTts"))
        assertEquals(listOf("c1 CONTENT 2", text2), listOf(at(), page()["text"]))
        call("setTtsPageTurnLocked", mapOf("locked" to false))
        tap(RIGHT)
        assertEquals("c1 CONTENT 3", at())
    }

    @Test
    fun errorPagesRetry() {
        // With no chapter files on disk, requestChapterResult with isNeedRetry shows an error
        // page, whose page type is empty.
        open()
        call("chapterListResult", mapOf("list" to list(ch(1), ch(2))))
        call("requestChapterResult", mapOf("chapterId" to "c1", "isNeedRetry" to true))
        assertEquals("", page()["pageType"])
        tap(RETRY.first, RETRY.second)
        // The first request came with the catalog, and the retry tap makes the second.
        assertEquals(2, sent("requestChapters").size)
        chapter(1)
        // With c1 now on disk, the retry opens it.
        tap(RETRY.first, RETRY.second)
        assertEquals("c1 FIRST 0", at())

        call("closeBook")
        open()
        // An empty catalog also shows the error page; its retry asks for the catalog again, the
        // third request across both opens.
        call("chapterListResult", mapOf("list" to "[]"))
        assertEquals("", page()["pageType"])
        tap(RETRY.first, RETRY.second)
        assertEquals(3, sent("requestChapterList").size)
        call("chapterListResult", mapOf("list" to list(ch(1), ch(2))))
        assertEquals("c1 FIRST 0", at())
    }

    // --- rules ---

    @Test
    fun paginationKeepsEveryCharacterOnceAndBiggerTextTakesMorePages() {
        catalog(ch(1), ch(2))
        chapter(1, long)
        chapter(2, long)
        open(reading = "c1")
        assertEquals("c1 FIRST 0", at())
        call("skipChapter", mapOf("index" to 1))
        var count = 0
        for (font in listOf(18, 30)) {
            call("updateFontSize", mapOf("config" to config(font = font)))
            // Each page of c2 is read in startup mode, one page per call, so the pages joined back
            // together must give the whole chapter.
            val pages = (0 until page()["pageCount"] as Int)
                .map { call("getTtsWindowTextFromPage", mapOf("pageIndex" to it, "mode" to "startup")) as Map<*, *> }
            assertEquals("LAST", pages.last()["pageType"])
            // The title comes first, and whitespace is dropped on both sides, since pages split
            // and trim lines and blanks.
            assertEquals("第2章" + long.replace(Regex("\\s"), ""), pages.joinToString("") { it["text"] as String }.replace("\n", ""))
            // Font 30 after 18 must give more pages.
            assertTrue(pages.size > count)
            count = pages.size
        }
    }

    @Test
    fun purchasePagesGoWhereTheLockedChapterBegins() {
        // c3 and c4 are marked purchased with access granted, but only c4 was verified in this
        // session.
        val unverified = mapOf("isPurchased" to 1, "accessGranted" to true)
        catalog(ch(1), ch(2, 10), ch(3, 10, unverified), ch(4, 10, unverified + mapOf("accessVerifiedInCurrentSession" to true)))
        chapter(1)
        chapter(4)
        open(reading = "c1")
        tap(RIGHT)
        tap(RIGHT)
        assertEquals("c2 VIP 2", at())
        // A tap on a purchase page does not turn past it.
        tap(RIGHT)
        assertEquals("c2 VIP 2", at())
        // Skipping to c1 and then to c2 lands on c2's purchase page again, at the same index.
        call("skipChapter", mapOf("index" to 0))
        call("skipChapter", mapOf("index" to 1))
        assertEquals("c2 VIP 2", at())
        call("skipChapter", mapOf("index" to 2))
        // c3's access is not verified this session, so it also shows a purchase page, here with
        // index 0 because it was reached by a skip.
        assertEquals("c3 VIP 0", at())
        call("skipChapter", mapOf("index" to 3))
        // c4 is verified this session and on disk, so it opens on its text.
        assertEquals("c4 CONTENT 0", at())
    }

    @Test
    fun aDragLetGoBackRestoresThePageEvenAcrossChapters() {
        catalog(ch(1), ch(2), ch(3))
        chapter(1)
        chapter(2)
        chapter(3)
        // COVER mode animates, so a drag that comes back can be checked against the frame that was
        // shown before it.
        open(reading = "c1", mode = "COVER")
        tap(RIGHT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val shown = frame()
        // The drag passes the middle going left, then returns to 450 before lifting; both the page
        // and the frame must stay as they were.
        drag(600f, 250f, 450f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("c1 CONTENT 1", at())
        assertTrue(frame().sameAs(shown))
        tap(RIGHT)
        assertEquals("c2 CONTENT 0", at())
        // A backward drag on c2's first page that turns round before lifting must not move to c1,
        // while a plain left tap afterwards does.
        drag(100f, 500f, 300f)
        assertEquals("c2 CONTENT 0", at())
        tap(LEFT)
        assertEquals("c1 CONTENT 1", at())
        tap(RIGHT)
        tap(RIGHT)
        assertEquals("c3 CONTENT 0", at())
    }

    @Test
    fun aChapterTurnCompletesOnlyForItsOwnRequest() {
        catalog(ch(1), ch(2), ch(3))
        chapter(1)
        open(reading = "c1")
        tap(RIGHT)
        // The second tap meets c2 missing from disk and asks for it with a turn request.
        tap(RIGHT)
        val first = (sent("requestChapterForTurn").single() as Map<*, *>)["requestId"]
        // The right id with the wrong chapter is refused; a failed load with the right pair also
        // answers false but ends the pending turn.
        assertEquals(false, call("completeChapterTurnLoad", mapOf("requestId" to first, "chapterId" to "c3", "success" to true)))
        assertEquals(false, call("completeChapterTurnLoad", mapOf("requestId" to first, "chapterId" to "c2", "success" to false)))
        assertEquals(false, call("hasPendingChapterTurn"))
        // The next tap asks again with a new request id.
        tap(RIGHT)
        val second = (sent("requestChapterForTurn").last() as Map<*, *>)["requestId"]
        assertNotEquals(first, second)
        chapter(2)
        // An answer for the old id is refused even though c2 is now on disk.
        assertEquals(false, call("completeChapterTurnLoad", mapOf("requestId" to first, "chapterId" to "c2", "success" to true)))
        // Skipping to c1 drops the pending turn, so even its own id is refused and the reader
        // stays on c1.
        call("skipChapter", mapOf("index" to 0))
        assertEquals(false, call("completeChapterTurnLoad", mapOf("requestId" to second, "chapterId" to "c2", "success" to true)))
        assertEquals("c1 FIRST 0", at())
    }

    @Test
    fun aChapterListBeforeTheViewHasASizeOpensTheSavedPageOnceItHasOne() {
        // A second reader with id 2 answers on reader_2; it is not idled here, so it has no size
        // yet.
        activity.flutterEngine.platformViewRegistry
            .createView("com.ixrenia.reader/reader", 2, hashMapOf("bgColor" to "#F5EFDC"))
        chapter(1, long)
        // No idling between: the list comes back before the new view is laid out
        val book = bookInfo(reading = "c1", page = 2)
        // Only ERROR fails here, so any other status from these calls to the unsized view is
        // accepted.
        assertNotEquals(DartExecutor.Reply.ERROR, dart.invokeMethod("com.ixrenia.reader/reader_2", "bookInfo", book).status)
        val reply = dart.invokeMethod("com.ixrenia.reader/reader_2", "chapterListResult", mapOf("list" to list(ch(1))))
        assertNotEquals(reply.errorMessage, DartExecutor.Reply.ERROR, reply.status)
        // Idling lays the view out, and only then does it open c1 at page 2, the saved page from
        // bookLocalConfig.
        idle()
        val page = dart.invokeMethod("com.ixrenia.reader/reader_2", "getCurrentPageText", null).value as Map<*, *>
        assertEquals(listOf("c1", 2), listOf(page["chapterId"], page["pageIndex"]))
    }

    // --- the Flutter side: files, calls, touches ---

    private fun write(path: String, text: String) =
        File(FileUtils.getStorageDir(activity), "book/$path").run { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Chapter files are named b1_c<n>.data under the user's book dir, and the default text is one
     * short paragraph whose first character differs for each of the four chapters used.
     */
    private fun chapter(n: Int, text: String = "${"甲乙丙丁"[n - 1]}章的正文。", user: String = "guest") = write("$user/b1/b1_c$n.data", text)

    /**
     * gold above 0 makes a chapter paid, and access adds the ownership fields the purchase-page
     * test sets.
     */
    private fun ch(n: Int, gold: Int = 0, access: Map<String, Any> = emptyMap()) =
        mapOf("bookId" to "b1", "chapterId" to "c$n", "title" to "第${n}章", "chapterNo" to n, "gold" to gold) + access

    private fun list(vararg chapters: Map<String, Any>): String = gson.toJson(chapters)

    /**
     * The catalog lives as b1.data beside the chapters; written before open, it saves the view
     * from waiting on chapterListResult.
     */
    private fun catalog(vararg chapters: Map<String, Any>) = write("guest/b1/b1.data", list(*chapters))

    /**
     * Each layout field has a default, so a test changes only what it checks; the result is a JSON
     * string, the form in which the channel carries configs.
     */
    private fun config(mode: String = "NONE", font: Int = 18, margin: Int = 20, space: Int = 12,
                       bg: String = "#F5EFDC", autoBuy: Boolean = false): String = gson.toJson(mapOf(
        "brightness" to 0.5, "fontSize" to font, "margin" to margin, "space" to space, "pageStyle" to "BG_0",
        "pageMode" to mode, "bgColor" to bg, "fontColor" to "#333333", "isAutoBuyNext" to autoBuy))

    /**
     * bookInfo, config and bookLocalConfig travel as JSON strings inside one map, and page is the
     * saved page index for the reading chapter.
     */
    private fun bookInfo(reading: String = "", page: Int = 0, pic: String = "", mode: String = "NONE") = mapOf(
        "bookInfo" to gson.toJson(mapOf("id" to 1, "userId" to "guest", "bookId" to "b1", "bookName" to "山河旧书",
            "pic" to pic, "readingChapterId" to reading, "readingChapterPosition" to 0)),
        "config" to config(mode), "bookLocalConfig" to gson.toJson(mapOf("chapterId" to reading, "pageIndex" to page)),
        "cacheUserId" to "guest")

    /**
     * Opens at the saved page 0 of the reading chapter.
     */
    private fun open(reading: String = "", pic: String = "", mode: String = "NONE") =
        call("bookInfo", bookInfo(reading, 0, pic, mode))

    /** Calls the view's channel as Dart does; an error or no answer fails the test. */
    private fun call(method: String, args: Any? = null): Any? {
        val reply = call(channel, method, args)
        // The reply's error message becomes the assertion message, so a failing call shows why it
        // failed.
        assertEquals(reply.errorMessage, DartExecutor.Reply.SUCCESS, reply.status)
        return reply.value
    }

    private fun page() = call("getCurrentPageText") as Map<*, *>

    /** Where the reader is, as "chapterId pageType pageIndex". */
    private fun at() = page().let { "${it["chapterId"]} ${it["pageType"]} ${it["pageIndex"]}" }

    private fun sent(method: String) = sentToDart(channel, method)

    /**
     * y defaults to the middle row of the screen in pixels.
     */
    private fun tap(x: Float, y: Float = 640f) {
        activity.window.decorView.tap(x, y)
        idle()
    }

    /** A horizontal drag at y 900 through each x in turn, lifting at the last. */
    private fun drag(vararg xs: Float) {
        activity.window.decorView.drag(xs.flatMap { listOf(it, 900f) })
        idle()
    }

    /**
     * Draws the whole window into a new bitmap, so frames can be compared pixel by pixel with
     * sameAs.
     */
    private fun frame(): Bitmap = activity.window.decorView.let { view ->
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Real time passes for background work (Glide) while the main looper runs, up to 5 s. */
    private fun waitUntil(condition: () -> Boolean) {
        // Each round sleeps 20 ms of real time and then advances the looper by 20 ms, so both
        // background threads and posted main work move on.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Tap points in pixels on the 720 px wide screen, which is 360 dp at xhdpi. RIGHT and LEFT
     * fall near either side for page turns and MID in the middle for the menu. BUY, AUTO and RETRY
     * are where the purchase and error pages place their controls.
     */
    private companion object {
        const val RIGHT = 620f
        const val LEFT = 100f
        const val MID = 360f
        val BUY = 360f to 616f
        val AUTO = 360f to 730f
        val RETRY = 360f to 681f
    }
}
