package com.ixrenia.reader

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.ixrenia.reader.fileManager.FileUtils
import com.ixrenia.reader.tts.giveWavLengths
import com.ixrenia.server.AdStatServer
import com.ixrenia.server.TtsServiceStandIn
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.random.Random

/**
 * The start: runs MainActivity under Robolectric and plays the Dart side from a script of JSON
 * lines, printing every exchange. Run it with `mvn -q test -Dtest=AppRun -Dscript=FILE`; it is not
 * part of the normal test run. Steps: prefs, file, launch, call, view, tap, drag, wait, png,
 * permissions, back, finish (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppRun.SCREEN)
class AppRun {

    /**
     * serializeNulls prints null values instead of dropping them. disableHtmlEscaping keeps
     * characters such as < and = readable. LONG_OR_DOUBLE reads whole numbers as Long (1, not
     * 1.0), which prefs() and the Number casts rely on.
     */
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val context: Context = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    @Test
    fun run() {
        val script = System.getProperty("script")
            ?: throw IllegalArgumentException("Give the script: -Dscript=FILE")
        // The ad stats server's stand-in: the reports of a launch go to it and print as they arrive.
        System.setProperty("reader.adStatBaseUrl", AdStatServer.start().baseUrl)
        // Read aloud: the SDK speaks to the service's stand-in; MediaPlayer gets each cached WAV's length.
        System.setProperty("reader.azureTtsHost", TtsServiceStandIn.launch().host)
        giveWavLengths(File(context.cacheDir, "azure_tts"))
        // Every phone has an ANDROID_ID (16 hex digits); Robolectric's has none.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        // Blank lines and lines starting with // are skipped. Every other line must be a single
        // JSON object.
        File(script).readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("//") }
            .forEach { line -> step(gson.fromJson(line, object : TypeToken<Map<String, Any?>>() {}.type)) }
        // A script that does not end with a finish step still tears the activity down.
        controller?.let { finish(it) }
    }

    private fun step(step: Map<String, Any?>) {
        // Keys are checked in this order, so a line with several step keys runs only the first one
        // that matches.
        when {
            step.containsKey("prefs") -> prefs(step["prefs"] as Map<*, *>)
            step.containsKey("file") -> writeFile(step["file"] as String, step["text"] as String)
            step.containsKey("launch") -> launch()
            step.containsKey("call") -> call(step["call"] as String, step["method"] as String, step["args"])
            step.containsKey("view") -> view(step["view"] as String, (step["id"] as Number).toInt(), step["args"])
            step.containsKey("tap") -> tap(numbers(step["tap"]))
            step.containsKey("drag") -> drag(numbers(step["drag"]))
            step.containsKey("wait") -> waitFor((step["wait"] as Number).toLong())
            step.containsKey("png") -> png(step["png"] as String)
            step.containsKey("permissions") -> answerPermissions(step["permissions"] == "grant")
            step.containsKey("back") -> back()
            step.containsKey("finish") -> controller?.let { finish(it) }
            else -> throw IllegalArgumentException("Unknown step: $step")
        }
    }

    /** Writes the Flutter side's preferences; keys keep their "flutter." prefix. */
    private fun prefs(values: Map<*, *>) {
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        values.forEach { (key, value) ->
            when (value) {
                is Boolean -> editor.putBoolean(key as String, value)
                is String -> editor.putString(key as String, value)
                is Long -> editor.putLong(key as String, value)
                // A JSON null removes the key. A fractional number reads as a Double and is
                // rejected by the else branch.
                null -> editor.remove(key as String)
                else -> throw IllegalArgumentException("Unsupported preference $key=$value")
            }
        }
        // commit() writes synchronously, so a launch step right after sees the values.
        editor.commit()
        println("prefs ${gson.toJson(values)}")
    }

    private fun writeFile(path: String, text: String) {
        val file = File(FileUtils.getStorageDir(context), path)
        file.parentFile?.mkdirs()
        file.writeText(text)
        println("file $path (${text.length} chars)")
    }

    private fun launch(): ActivityController<MainActivity> {
        // Every later step calls launch() to reach the running activity, and it creates one when
        // the script gave no launch step.
        controller?.let { return it }
        val created = Robolectric.buildActivity(MainActivity::class.java).create()
        controller = created
        val executor = created.get().flutterEngine.dartExecutor
        // Calls made during create() are printed from the record first. The listener then prints
        // the ones that follow.
        executor.callsToDart.forEach { printCall(it) }
        executor.setCallListener { printCall(it) }
        created.start().postCreate(null).resume().visible()
        idle()
        println("launched MainActivity")
        return created
    }

    private fun call(channel: String, method: String, script: Any?) {
        val executor = launch().get().flutterEngine.dartExecutor
        val args = fill(script, executor)
        println("> $channel.$method ${gson.toJson(args)}")
        val reply = executor.invokeMethod(channel, method, args)
        when (reply.status) {
            DartExecutor.Reply.SUCCESS -> println("< success ${gson.toJson(reply.value)}")
            DartExecutor.Reply.ERROR -> println("< error ${reply.errorCode} ${reply.errorMessage}")
            DartExecutor.Reply.NOT_IMPLEMENTED -> println("< not implemented")
            DartExecutor.Reply.MISSING_PLUGIN -> println("< no handler on channel $channel")
            else -> println("< no reply")
        }
        idle()
        // The looper is idled first so that starts made while the call's work ran are in the
        // record.
        openStarted()
    }

    /**
     * Opens the app's own screens a call started (the reward ad screen), as the system would, and
     * prints each screen of another app that it started.
     */
    private fun openStarted() {
        while (true) {
            // nextStartedActivity removes each start it returns, so the loop ends once every start
            // has been handled.
            val intent = shadowOf(context as Application).nextStartedActivity ?: break
            if (intent.component?.packageName != context.packageName) {
                println("started ${describe(intent)}")
                continue
            }
            // asSubclass throws if the component is not an Activity.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            println("started ${type.simpleName}")
            // The running start is brought to the front, as its launcher intent does on a phone.
            if (type == MainActivity::class.java) continue
            val screen = Robolectric.buildActivity(type, intent).setup()
            idle()
            // A screen that finished itself during setup is torn down. One that is still open
            // stays open.
            if (screen.get().isFinishing) {
                screen.pause().stop().destroy()
                println("finished ${type.simpleName}")
            }
        }
    }

    /**
     * Null parts are left out. The component is shown in preference to the package.
     */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action, intent.dataString,
        intent.component?.let { "component ${it.flattenToShortString()}" } ?: intent.`package`?.let { "package $it" },
        intent.extras?.let { extras -> "extras " + gson.toJson(extras.keySet().associateWith { extras.get(it) }) },
    ).joinToString(" ")

    /** Answers the app's last permission request as the user does in the system's dialog. */
    private fun answerPermissions(grant: Boolean) {
        val activity = launch().get()
        val request = shadowOf(activity).lastRequestedPermission
            ?: throw IllegalStateException("The app asked for no permission")
        val permissions = request.requestedPermissions
        println("> permissions ${if (grant) "grant" else "deny"} ${permissions.joinToString()}")
        if (grant) shadowOf(context as Application).grantPermissions(*permissions)
        else shadowOf(context as Application).denyPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer comes back as the result of the system's permission screen, which also ends the request.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        // The intent matches the one the permission request started, so Robolectric delivers the
        // result to that pending request.
        shadowOf(activity).receiveResult(
            activity.packageManager.buildRequestPermissionsIntent(permissions), Activity.RESULT_OK, data)
        idle()
    }

    /** Returns from the last screen the app started for a result, as the user pressing back there. */
    private fun back() {
        val activity = launch().get()
        // Robolectric keeps every started screen here, newest first; plain starts have code -1.
        var last = shadowOf(activity).nextStartedActivityForResult
        // Each call removes the entry it returns, so skipped plain starts are used up as well.
        while (last != null && last.requestCode < 0) last = shadowOf(activity).nextStartedActivityForResult
        if (last == null) throw IllegalStateException("The app started no screen for a result")
        println("> back ${describe(last.intent)}")
        shadowOf(activity).receiveResult(last.intent, Activity.RESULT_CANCELED, null)
        idle()
    }

    /**
     * A string "{{method.key}}" in a call's args stands for that key's value in the last call
     * native code made to Dart with that method (as the Dart side answers with an id it was given).
     */
    private fun fill(args: Any?, executor: DartExecutor): Any? = when (args) {
        is Map<*, *> -> args.mapValues { fill(it.value, executor) }
        is String -> Regex("""\{\{(\w+)\.(\w+)}}""").matchEntire(args)?.let { match ->
            val last = executor.callsToDart.last { it.method == match.groupValues[1] }
            (last.arguments as Map<*, *>)[match.groupValues[2]]
        } ?: args
        else -> args
    }

    private fun view(type: String, id: Int, args: Any?) {
        val registry = launch().get().flutterEngine.platformViewRegistry
        println("> view $type #$id ${gson.toJson(args)}")
        // The args are converted as the method channel's codec would deliver them to the view
        // factory.
        val view = registry.createView(type, id, DartExecutor.toCodecValue(args)).view
        idle()
        // Robolectric's WebView renders no page and keeps no frame from layout: its loads call back
        // as a finished page, and it takes the frame of the screen it fills, as on a phone.
        if (view is WebView) {
            shadowOf(view).performSuccessfulPageLoadClientCallbacks()
            // Only right and bottom are set, so left and top stay 0.
            view.right = (view.parent as View).width
            view.bottom = (view.parent as View).height
        }
    }

    private fun tap(point: List<Float>) {
        println("> tap ${point[0].toInt()},${point[1].toInt()}")
        // Coordinates are pixels in the decor view, which measures 720x1280 under SCREEN.
        launch().get().window.decorView.tap(point[0], point[1])
        idle()
    }

    private fun drag(points: List<Float>) {
        println("> drag ${points.map { it.toInt() }}")
        launch().get().window.decorView.drag(points)
        idle()
    }

    /** Lets time pass for the main looper (its clock moves on) and for background threads. */
    private fun waitFor(ms: Long) {
        launch()
        println("> wait $ms ms")
        var left = ms
        while (left > 0) {
            // 50 ms runs as 16+16+16+2. The main looper's clock thus moves in step with the real
            // time that background threads see.
            val slice = minOf(left, 16L)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
        }
    }

    private fun png(path: String) {
        val root = launch().get().window.decorView
        // createBitmap throws on a zero size. launch() has already made the window visible and
        // laid it out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(path)
        // absoluteFile gives a bare name such as "a.png" a parent directory.
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png $path ${bitmap.width}x${bitmap.height}")
    }

    private fun finish(it: ActivityController<MainActivity>) {
        it.pause().stop().destroy()
        // Cleared so that a later step builds a new activity.
        controller = null
        idle()
        println("finished MainActivity")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls to Dart may be reported from other threads, so they are printed one at a time.
     */
    @Synchronized
    private fun printCall(call: DartExecutor.DartCall) {
        println("<< ${call.channel}: ${call.method} ${gson.toJson(call.arguments)}")
    }

    private fun numbers(value: Any?): List<Float> = (value as List<*>).map { (it as Number).toFloat() }

    companion object {
        /** A phone screen: 720x1280 px. */
        const val SCREEN = "w360dp-h640dp-xhdpi"
    }
}
