/*
 * Records the microphone into a new file named voice_ plus the current milliseconds plus .pcm in
 * dir, and plays such bytes back. start opens an AudioRecord and a background thread that copies
 * each read into the file while the volatile recording flag is true. stop clears the flag, joins
 * that thread, then stops and releases the recorder and returns the path. cancel does the same and
 * deletes the file. start must come before stop or cancel, and each start replaces the recorder,
 * thread and path.
 */
package com.hoho.android.usbserial.examples.util

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream

/**
 * Records the microphone into a file in dir, as 16-bit mono PCM at 8 kHz, and plays such bytes.
 */
class AudioRecorder(private val dir: File) {
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Written by stop on the caller's thread and read by the copy loop, so the loop sees the
     * change and ends.
     */
    @Volatile
    private var recording = false
    private var filePath = ""

    fun start() {
        val file = File(dir, "voice_" + System.currentTimeMillis() + ".pcm")
        filePath = file.path
        // The platform's minimum buffer for 8 kHz mono 16-bit is used both for the recorder and
        // for the thread's read buffer.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING, bufferSize)
        audioRecord = record
        // Set before the thread starts, so the loop does not end before its first read.
        recording = true
        record.startRecording()
        thread = Thread {
            FileOutputStream(file).use { out ->
                val buffer = ByteArray(bufferSize)
                while (recording) {
                    val read = record.read(buffer, 0, buffer.size)
                    // Zero and negative results (AudioRecord error codes) write nothing, so the
                    // loop goes on to the next read.
                    if (read > 0) out.write(buffer, 0, read)
                }
            }
        }.apply { start() }
    }

    /** Ends the recording and gives the file that holds it. */
    fun stop(): String {
        recording = false
        // Joining first lets the loop finish and close the file through use, and keeps the thread
        // from reading a recorder that is already released.
        thread?.join()
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        return filePath
    }

    fun cancel() {
        File(stop()).delete()
    }

    companion object {
        private const val SAMPLE_RATE = 8000
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

        /** Plays bytes recorded by start() and stop(). */
        @JvmStatic
        fun playVoice(bytes: ByteArray) {
            @Suppress("DEPRECATION")
            val track = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, ENCODING, bytes.size, AudioTrack.MODE_STATIC)
            track.write(bytes, 0, bytes.size)
            track.play()
        }
    }
}
