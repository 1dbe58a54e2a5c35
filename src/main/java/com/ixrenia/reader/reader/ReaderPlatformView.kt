/*
 * Hosts a native paged book reader inside a Flutter widget and routes Dart method-channel calls to
 * it. Construction opens a channel for this view id, registers itself as handler and builds an
 * empty parent layout with the requested background. The page view and its page loader are created
 * only when Dart sends "bookInfo". Later calls decode their arguments, often JSON read with Gson,
 * and forward them to the page loader. Taps on the page go back over the same channel as menu
 * commands. Until "bookInfo" arrives the loader is null, so forwarded calls do nothing and answer
 * null or false.
 */
package com.ixrenia.reader.reader

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View

import com.google.gson.reflect.TypeToken

import com.ixrenia.reader.reader.bean.BookChapter
import com.ixrenia.reader.reader.bean.BookInfo
import com.ixrenia.reader.reader.config.BookLocal
import com.ixrenia.reader.reader.config.LocalConfig
import com.ixrenia.reader.reader.loader.PageLoader
import com.ixrenia.reader.reader.widget.PageView
import com.ixrenia.reader.utils.GsonUtils

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import io.flutter.plugin.platform.PlatformView

class ReaderPlatformView(
    private val context: Context,
    private val activity: Activity,
    messenger: BinaryMessenger,
    viewId: Int,
    args: Map<*, *>
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * The page view and the loader stay null until the "bookInfo" call runs initForBinding.
     */
    private var pageView: PageView? = null
    private var mPageLoader: PageLoader? = null
    /**
     * Holds the last decoded book, which initForBinding reads when it asks the page view for a
     * loader.
     */
    private var bookInfo: BookInfo? = null

    /**
     * Created in init so getView has a view to return before any book is bound.
     */
    private var parentView: ReaderParentView? = null

    private var channel: MethodChannel? = null

    init {
        // The channel name is CHANNEL_ID with the view id appended, so each reader view gets its
        // own channel; view id 3 gives the ID followed by "3".
        channel = MethodChannel(messenger, "${ReaderConfig.CHANNEL_ID}$viewId")
        channel!!.setMethodCallHandler(this)
        ChannelManager.instance.initMethodChannel(channel!!)
        parentView = ReaderParentView(activity)
        // bgColor must be a string Color.parseColor accepts, such as "#FFFFFF" or "white";
        // anything else makes parseColor throw.
        parentView?.setBackgroundColor(Color.parseColor(args["bgColor"].toString()))
    }

    /**
     * Reads the bookInfo field, so it must run after that field is set. It builds the page view,
     * gets its loader from it and adds the page view under the parent layout.
     */
    private fun initForBinding(config: LocalConfig, local: BookLocal, cacheUserId: String) {
        pageView = PageView(activity)
        mPageLoader = pageView?.getPageLoader(bookInfo, config, local, cacheUserId)
        parentView?.addView(pageView)
        // A tap in the center sends "showMenuStatus" to Dart, while page turns in either direction
        // send "hideMenu".
        pageView?.setTouchListener(object : PageView.TouchListener {
            override fun center() {
                channel?.invokeMethod("showMenuStatus", null)
            }

            override fun prePage() {
                channel?.invokeMethod("hideMenu", null)
            }

            override fun nextPage() {
                channel?.invokeMethod("hideMenu", null)
            }

            override fun cancel() {
            }

            override fun onTouch(): Boolean {
                return true
            }

        })
    }

    /**
     * Returns the parent layout, not the page view, so Flutter has a view even before a book is
     * bound.
     */
    override fun getView() = parentView

    /**
     * The book is closed when the Flutter view detaches, and here too, since a view can be disposed
     * without detaching.
     */
    override fun dispose() {
        mPageLoader?.closeBook()
        // Clearing the handler stops Dart calls from reaching this view after disposal.
        channel?.setMethodCallHandler(null)
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
        mPageLoader?.closeBook()
    }

    /**
     * Every method answers, with null where it has nothing to give back; unknown methods are
     * answered as not implemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This must be the first call, because it creates the loader that every later branch uses.
        // A missing config or bookLocalConfig string throws at the !!. A missing cacheUserId falls
        // back to "guest".
        if (call.method == "bookInfo") {
            val bookInfoStr = call.argument<String>("bookInfo")
            // If the bookInfo argument is absent, Gson yields null and initForBinding passes a
            // null book to getPageLoader.
            bookInfo = GsonUtils.gson.fromJson(bookInfoStr, BookInfo::class.java)
            val configStr = call.argument<String>("config")!!
            val configBookLocalStr = call.argument<String>("bookLocalConfig")!!
            val config =
                GsonUtils.gson.fromJson(configStr, LocalConfig::class.java)
            val configBookLocal =
                GsonUtils.gson.fromJson(configBookLocalStr, BookLocal::class.java)
            val cacheUserId = call.argument<String>("cacheUserId") ?: "guest"
            initForBinding(config!!, configBookLocal!!, cacheUserId)
            result.success(null)
        } else if (call.method == "chapterListResult") {
            val listStr = call.argument<String>("list")
            // The TypeToken keeps the element type, so Gson builds BookChapter objects rather than
            // generic maps.
            val list = GsonUtils.gson.fromJson<List<BookChapter>>(
                listStr, object : TypeToken<List<BookChapter>>() {}.getType()
            )
            // Initial chapter list is passed with true, while later updates pass false, and this
            // call gives nothing back to Dart.
            mPageLoader?.updateChapterList(list, true)
            result.success(null)
        } else if (call.method == "updateChapterList") {
            val listStr = call.argument<String>("list")
            val list = GsonUtils.gson.fromJson<List<BookChapter>>(
                listStr, object : TypeToken<List<BookChapter>>() {}.getType()
            )
            mPageLoader?.updateChapterList(list, false)
            result.success(true)
        } else if (call.method == "updateChapterListForUnlock") {
            val listStr = call.argument<String>("list")
            val list = GsonUtils.gson.fromJson<List<BookChapter>>(
                listStr, object : TypeToken<List<BookChapter>>() {}.getType()
            )
            // Comparing with true turns a null loader or null result into false, so Dart always
            // gets a Boolean; the other == true branches use the same pattern.
            result.success(mPageLoader?.updateChapterListForUnlock(list) == true)
        } else if (call.method == "requestChapterResult") {
            // Only a retry request acts: it passes the chapter id to resetCheckChapter and then
            // calls openChapter(false, true). Any other value just answers true.
            if (call.argument<Boolean?>("isNeedRetry") == true) {
                mPageLoader?.resetCheckChapter(call.argument("chapterId"))
                mPageLoader?.openChapter(false, true)
            }
            result.success(true)
        } else if (call.method == "skipChapter") {
            // Reading a Number accepts either an Integer or a Long from the codec before narrowing
            // to Int; a missing index throws at the !!.
            val index = (call.argument<Number>("index"))!!.toInt()
            mPageLoader?.skipToChapter(index)
            result.success(null)
        } else if (call.method == "updateBg") {
            val configStr = call.argument<String>("config")!!
            val config =
                GsonUtils.gson.fromJson(configStr, LocalConfig::class.java)
            mPageLoader?.setBgColor(config)
            result.success(null)
        } else if (call.method == "updateFontSize") {
            val configStr = call.argument<String>("config")!!
            val config =
                GsonUtils.gson.fromJson(configStr, LocalConfig::class.java)
            mPageLoader?.setTextSize(config)
            result.success(null)
        } else if (call.method == "updateMargin") {
            val configStr = call.argument<String>("config")!!
            val config =
                GsonUtils.gson.fromJson(configStr, LocalConfig::class.java)
            mPageLoader?.setMargin(config)
            result.success(null)
        } else if (call.method == "updateSpace") {
            val configStr = call.argument<String>("config")!!
            val config =
                GsonUtils.gson.fromJson(configStr, LocalConfig::class.java)
            mPageLoader?.setTextSpace(config)
            result.success(null)
        } else if (call.method == "updatePageMode") {
            val configStr = call.argument<String>("config")!!
            val config =
                GsonUtils.gson.fromJson(configStr, LocalConfig::class.java)
            mPageLoader?.setPageMode(config)
            result.success(null)
        } else if (call.method == "updateConfig") {
            val configStr = call.argument<String>("config")!!
            val config =
                GsonUtils.gson.fromJson(configStr, LocalConfig::class.java)
            mPageLoader?.updateConfig(config)
            result.success(null)
        } else if (call.method == "closeBook") {
            mPageLoader?.closeBook()
            result.success(null)
        } else if (call.method == "getCurrentPageText") {
            // Returns whatever the loader reports for the current page, or null before a book is
            // bound.
            result.success(mPageLoader?.getCurrentPageTtsInfo())
        } else if (call.method == "getCurrentTtsWindowText") {
            val ttsWindowInfo =
                mPageLoader?.getCurrentTtsWindowInfo(call.argument<String>("mode") ?: "normal")
            result.success(ttsWindowInfo)
        } else if (call.method == "getTtsWindowTextFromPage") {
            val ttsWindowInfo = mPageLoader?.getTtsWindowInfoFromPosition(
                call.argument<Int>("pageIndex") ?: 0,
                call.argument<String>("mode") ?: "normal"
            )
            result.success(ttsWindowInfo)
        } else if (call.method == "preloadNextChapterForTts") {
            result.success(mPageLoader?.preloadNextChapterForTts() == true)
        } else if (call.method == "getNextChapterFirstTtsWindowText") {
            result.success(mPageLoader?.getNextChapterFirstTtsWindowInfo())
        } else if (call.method == "getNextPageTextForTts") {
            result.success(mPageLoader?.getNextPageTtsInfo())
        } else if (call.method == "turnToNextPageForTts") {
            result.success(mPageLoader?.turnToNextPageForTts() == true)
        } else if (call.method == "setTtsPageTurnLocked") {
            // A missing locked argument passes false.
            mPageLoader?.setTtsPageTurnLocked(call.argument<Boolean?>("locked") ?: false)
            result.success(true)
        } else if (call.method == "updatePurchaseOffer") {
            // Omitted fields fall back to the "CHAPTER_COIN" mode, an empty price, not entitled,
            // not purchasable and policy version 0. policyVersion is read as a Number, so either
            // an Integer or a Long from Dart becomes a Long.
            mPageLoader?.updatePurchaseOffer(
                call.argument<String?>("purchaseMode") ?: "CHAPTER_COIN",
                call.argument<String?>("displayPrice") ?: "",
                call.argument<Boolean?>("alreadyEntitled") ?: false,
                call.argument<Boolean?>("canPurchase") ?: false,
                call.argument<Number?>("policyVersion")?.toLong() ?: 0L,
            )
            result.success(true)
        } else if (call.method == "verifyChapterAccess") {
            // Answers true whether or not a loader exists; no outcome of the check is returned
            // here.
            mPageLoader?.verifyChapterAccess(call.argument<String>("chapterId"))
            result.success(true)
        } else if (call.method == "reloadUnlockedChapter") {
            result.success(mPageLoader?.reloadUnlockedChapter(call.argument<String>("chapterId")) == true)
        } else if (call.method == "completeChapterTurnLoad") {
            result.success(
                mPageLoader?.completeChapterTurnLoad(
                    call.argument<String?>("requestId") ?: "",
                    call.argument<String?>("chapterId") ?: "",
                    call.argument<Boolean?>("success") ?: false,
                ) == true
            )
        } else if (call.method == "prepareNextChapterCache") {
            result.success(mPageLoader?.prepareNextChapterCache(call.argument<String>("chapterId")) == true)
        } else if (call.method == "hasPendingChapterTurn") {
            result.success(mPageLoader?.hasPendingChapterTurn() == true)
        } else if (call.method == "updateCacheUserId") {
            // The loader receives the id as given, possibly null, unlike the "bookInfo" call,
            // which defaults to "guest".
            mPageLoader?.updateCacheUserId(call.argument<String>("cacheUserId"))
            result.success(true)
        } else {
            result.notImplemented()
        }
    }
}
