/*
 * Turns page text into speech with the Azure Speech SDK and plays it with MediaPlayer, reporting
 * events on "reader/azure_tts". "initAuth" stores the credential, region and auth type that every
 * synthesis reads. "speakPage" stops the current audio and takes a new id. On a single speak
 * thread it synthesizes a WAV into the app cache unless one exists, then posts playback to the
 * main thread. "prefetchPage" fills the same cache on a separate thread without playing. stopped
 * and speakCount are written by callers and read by the workers; the player and prepared are
 * handled on the main thread.
 */
package com.ixrenia.reader.tts

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AzureTtsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

  companion object {
    private const val CHANNEL_NAME = "reader/azure_tts"
  }

  private lateinit var channel: MethodChannel
  private lateinit var context: Context

  /**
   * Player setup, disposal and every channel event are posted to this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Two separate single threads: a prefetch never delays the page being spoken, and each thread
   * runs its own tasks in order.
   */
  private val speakExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private val prefetchExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  private var mediaPlayer: MediaPlayer? = null

  /**
   * Set by stopPlayback, cleared by speakPage; read on the speak thread and again on the main
   * thread before playback.
   */
  @Volatile
  private var stopped = false

  /**
   * Counts speakPage calls: a page's task plays only while it is still the latest one.
   */
  @Volatile
  private var speakCount = 0

  /** Main thread only: start is legal once the player has prepared. */
  private var prepared = false

  /**
   * Holds either an authorization token or a subscription key, depending on authType.
   */
  private var credential: String = ""
  private var region: String = ""
  private var authType: String = "token"

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    disposePlayer()
    speakExecutor.shutdown()
    prefetchExecutor.shutdown()
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "initAuth" -> {
        // "credential" is preferred, with "token" as a fallback. Values are stored even when the
        // returned flag is false.
        credential = call.argument<String>("credential") ?: call.argument<String>("token") ?: ""
        region = call.argument<String>("region") ?: ""
        // A missing or blank type becomes "token"; "KEY" is lowercased to "key", which selects
        // subscription-key auth.
        authType = (call.argument<String>("authType") ?: "token").ifBlank { "token" }.lowercase()
        result.success(credential.isNotEmpty() && region.isNotEmpty())
      }

      "speakPage" -> {
        val text = call.argument<String>("text") ?: ""
        val voice = call.argument<String>("voice") ?: ""
        val rate = call.argument<Int>("rate") ?: 0
        val cacheKey = call.argument<String>("cacheKey") ?: ""
        speakPage(text, voice, rate, cacheKey)
        // Success is returned at once; the real outcome arrives later as onStarted, onCompleted or
        // onError events.
        result.success(true)
      }

      "prefetchPage" -> {
        val text = call.argument<String>("text") ?: ""
        val voice = call.argument<String>("voice") ?: ""
        val rate = call.argument<Int>("rate") ?: 0
        val cacheKey = call.argument<String>("cacheKey") ?: ""
        prefetchPage(text, voice, rate, cacheKey)
        result.success(true)
      }

      "pause" -> {
        // A player that is still preparing is not playing, so pausing it does nothing and the
        // prepared listener will still start it.
        mediaPlayer?.let { player ->
          if (player.isPlaying) {
            player.pause()
          }
        }
        result.success(true)
      }

      "resume" -> {
        // While preparing, the prepared listener starts playback itself.
        if (prepared) mediaPlayer?.start()
        result.success(true)
      }

      "stop" -> {
        stopPlayback()
        result.success(true)
      }

      "dispose" -> {
        // Releases the player on the spot and emits no event, unlike "stop".
        disposePlayer()
        result.success(true)
      }

      else -> result.notImplemented()
    }
  }

  private fun speakPage(text: String, voice: String, rate: Int, cacheKey: String) {
    // Bad input is reported only through onError, since the caller has already been answered true.
    if (credential.isEmpty() || region.isEmpty()) {
      emit("onError", mapOf("message" to "Azure TTS auth is empty"))
      return
    }

    if (text.isBlank() || voice.isBlank()) {
      emit("onError", mapOf("message" to "TTS text or voice is empty"))
      return
    }

    // Replacing a page emits no onStopped. stopped is cleared afterwards so this task can play. If
    // speakCount was 3, this task takes id 4; a later call makes it 5, and task 4 then skips
    // playback.
    stopPlayback(notifyStopped = false)
    stopped = false
    val speakId = ++speakCount

    speakExecutor.execute {
      try {
        // Without an explicit cache key, voice, rate and text identify the audio
        val file = cacheFile(cacheKey.ifBlank { "$voice-$rate-$text" })
        // An empty file counts as a cache miss and is synthesized again.
        if (!file.exists() || file.length() == 0L) {
          synthesizeToFile(text, voice, rate, file)
        }

        // A stop or a newer page during synthesis skips playback but keeps the cached file.
        if (stopped || speakId != speakCount) return@execute
        playFile(file, speakId)
      } catch (e: Exception) {
        // Errors from synthesis or the cache lookup are reported as onError events.
        emit("onError", mapOf("message" to (e.message ?: "Azure TTS failed")))
      }
    }
  }

  private fun prefetchPage(text: String, voice: String, rate: Int, cacheKey: String) {
    // Unlike speakPage, invalid input here is dropped silently.
    if (credential.isEmpty() || region.isEmpty()) return
    if (text.isBlank() || voice.isBlank()) return

    prefetchExecutor.execute {
      // Failures are ignored; synthesizeToFile leaves no partial file, so a later speakPage
      // synthesizes the page again.
      try {
        val file = cacheFile(cacheKey.ifBlank { "$voice-$rate-$text" })
        if (file.exists() && file.length() > 0L) return@execute
        synthesizeToFile(text, voice, rate, file)
      } catch (_: Exception) {
      }
    }
  }

  private fun synthesizeToFile(text: String, voice: String, rate: Int, file: File) {
    file.parentFile?.mkdirs()
    // The audio goes to a file of this call's own and takes the cache name only once complete, so a
    // page being written on the other thread is never taken for a cache hit.
    val part = File.createTempFile(file.name, ".part", file.parentFile)

    // Set where the service is a local stand-in (absent on a phone): the SDK goes to that host.
    val host = System.getProperty("reader.azureTtsHost")
    // With a host set, region is unused. The key is passed to fromHost directly, while a token is
    // set as authorizationToken afterwards.
    val speechConfig = if (host != null) {
      if (authType == "key") SpeechConfig.fromHost(URI(host), credential)
      else SpeechConfig.fromHost(URI(host)).apply { authorizationToken = credential }
    } else if (authType == "key") {
      SpeechConfig.fromSubscription(credential, region)
    } else {
      SpeechConfig.fromAuthorizationToken(credential, region)
    }
    // RIFF output makes saveToWavFile produce a WAV file that MediaPlayer can open.
    speechConfig.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Riff24Khz16BitMonoPcm)

    // A null audio config sends nothing to the speaker, so the audio stays in the result for the
    // stream below.
    val synthesizer = SpeechSynthesizer(speechConfig, null)
    try {
      // The call returns once audio has started or finished, and both reasons are accepted. Any
      // other reason, such as a cancellation, fails the synthesis.
      val result = synthesizer.StartSpeakingSsmlAsync(buildSsml(text, voice, rate)).get()
      if (result.reason != ResultReason.SynthesizingAudioStarted &&
        result.reason != ResultReason.SynthesizingAudioCompleted
      ) {
        part.delete()
        throw IllegalStateException("Azure TTS result: ${result.reason}")
      }

      val audioDataStream = AudioDataStream.fromResult(result)
      try {
        audioDataStream.saveToWavFile(part.absolutePath)
      } finally {
        audioDataStream.close()
      }

      if (!part.exists() || part.length() == 0L) {
        throw IllegalStateException("Azure TTS: synthesized file is empty")
      }
      // Only a complete, non-empty file gets the cache name.
      part.renameTo(file)
    } catch (e: Exception) {
      part.delete()
      throw e
    } finally {
      // Runs on success and on failure, after the .part file has been deleted in the catch.
      synthesizer.close()
      speechConfig.close()
    }
  }

  private fun playFile(file: File, speakId: Int) {
    mainHandler.post {
      // Checked again on the main thread, because a stop or a newer page can arrive after this was
      // posted.
      if (stopped || speakId != speakCount) return@post

      try {
        // Releases any earlier player before creating the new one.
        disposePlayer()
        mediaPlayer = MediaPlayer().apply {
          setDataSource(file.absolutePath)
          setOnPreparedListener {
            // prepared lets "resume" call start. durationMs is the MediaPlayer duration in
            // milliseconds.
            prepared = true
            emit("onStarted", mapOf("durationMs" to duration))
            start()
          }
          setOnCompletionListener {
            emit("onCompleted")
          }
          setOnErrorListener { _, _, _ ->
            emit("onError", mapOf("message" to "Audio playback failed"))
            // Returning true marks the error as handled, so the completion listener does not also
            // fire.
            true
          }
          prepareAsync()
        }
      } catch (e: Exception) {
        // The unusable file is deleted so the next speakPage synthesizes it again instead of
        // hitting the cache.
        file.delete()
        emit("onError", mapOf("message" to (e.message ?: "Audio playback failed")))
      }
    }
  }

  private fun stopPlayback(notifyStopped: Boolean = true) {
    // Set at once on the calling thread, so the speak task and any posted playFile see it before
    // the disposal below runs.
    stopped = true
    mainHandler.post {
      disposePlayer()
      if (notifyStopped) {
        emit("onStopped")
      }
    }
  }

  private fun disposePlayer() {
    // Listeners are cleared first so a discarded player cannot emit events.
    mediaPlayer?.setOnCompletionListener(null)
    mediaPlayer?.setOnPreparedListener(null)
    mediaPlayer?.setOnErrorListener(null)
    try {
      // stop throws in some player states, such as while preparing; the exception is ignored so
      // release still runs.
      mediaPlayer?.stop()
    } catch (_: Exception) {
    }
    mediaPlayer?.release()
    mediaPlayer = null
    prepared = false
  }

  private fun emit(event: String, args: Map<String, Any>? = null) {
    mainHandler.post {
      channel.invokeMethod(event, args)
    }
  }

  private fun cacheFile(key: String): File {
    val dir = File(context.cacheDir, "azure_tts")
    // Hashing gives a fixed 64-character file name however long the key is, for example when it
    // holds a whole page of text.
    return File(dir, "${sha256(key)}.wav")
  }

  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    // Each of the 32 digest bytes becomes two lowercase hex digits.
    return digest.joinToString("") { "%02x".format(it) }
  }

  // Positive rates need an explicit "+" sign in the SSML prosody rate
  private fun buildSsml(text: String, voice: String, rate: Int): String {
    // For example, 20 gives "+20%", -10 gives "-10%" and 0 gives "0%".
    val ratePercent = if (rate > 0) "+$rate%" else "$rate%"
    // The language is fixed to zh-CN whatever voice is chosen.
    return """
            <speak version="1.0" xmlns="http://www.w3.org/2001/10/synthesis" xml:lang="zh-CN">
              <voice name="${escapeXml(voice)}">
                <prosody rate="$ratePercent">${escapeXml(text)}</prosody>
              </voice>
            </speak>
        """.trimIndent()
  }

  private fun escapeXml(text: String): String {
    // "&" is replaced first so the ampersands added by the later entities are not escaped again;
    // "<a & b>" becomes "&lt;a &amp; b&gt;".
    return text
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&apos;")
  }
}
