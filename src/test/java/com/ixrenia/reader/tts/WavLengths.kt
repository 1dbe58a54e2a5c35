package com.ixrenia.reader.tts

import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import javax.sound.sampled.AudioSystem

/**
 * Robolectric's MediaPlayer prepares only a source it has media info for: give it each cached WAV
 * file's length, read from the file.
 */
fun giveWavLengths(cacheDir: File) {
    // Duration in ms is frames × 1000 / frame rate, e.g. 32000 frames at 16000 Hz give 2000; an
    // unknown source gets null.
    ShadowMediaPlayer.setMediaInfoProvider { source ->
        cacheDir.listFiles().orEmpty().firstOrNull { DataSource.toDataSource(it.absolutePath) == source }
            ?.let { AudioSystem.getAudioFileFormat(it) }
            ?.let { ShadowMediaPlayer.MediaInfo((it.frameLength * 1000L / it.format.frameRate).toInt(), 0) }
    }
}
