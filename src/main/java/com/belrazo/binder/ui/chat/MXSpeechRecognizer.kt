/*
 * Records microphone audio as 44.1 kHz mono 16-bit PCM into a timestamped WAV file under the app's
 * files directory, in a "chat" folder. startRecording sets up an AudioRecord, creates the file,
 * sets isRecording and starts a worker thread. That thread writes a 44-byte header with zero
 * sizes, then copies each buffer read from the recorder to the file and to an optional callback.
 * stopRecording clears isRecording, which ends the loop; the loop then patches the header's two
 * size fields. It also stops and releases the recorder and can delete the file. All state lives in
 * this singleton, so only one recording at a time is supported.
 */
package com.belrazo.binder.ui.chat

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.text.TextUtils
import core.AppContext
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MXSpeechRecognizer {
    private const val TAG = "MXSpeechRecognizer"
    /**
     * Written by the caller's thread in start and stop and read by the writer thread's loop, so it
     * is volatile.
     */
    @Volatile
    var isRecording = false
        private set
    /**
     * Set by createRecordFile and cleared by deleteRecord; when no recording exists, it is null.
     */
    var recordPath: String? = null
        private set
    private var dataCallback: ((ByteArray, Int, Int) -> Unit)? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Comes from getMinBufferSize in initialize and is used as the size of each read.
     */
    private var bufferSize = 0

    private fun createRecordFile() {
        // The timestamp has one-second resolution, so two recordings started in the same second
        // share a file; the FileOutputStream in writeRecordingLoop truncates it.
        val timeStamp = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(Date())
        val file = File(
            AppContext.getFilesDirPath() + File.separator + "chat",
            "record_${timeStamp}.wav"
        )
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            try {
                file.createNewFile()
            } catch (e: IOException) {
                Log.e(TAG, "createRecordPath: $e")
            }
        }
        // The path is kept even if createNewFile failed; the writer's FileOutputStream will try to
        // create the file again.
        recordPath = file.absolutePath
    }

    private fun initialize(): Boolean {
        Log.d(TAG, "initialize: ")
        val sampleRate = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // getMinBufferSize returns ERROR or ERROR_BAD_VALUE when the device rejects this rate,
        // channel and encoding combination.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        var initialize = true
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "Buffer size error: $bufferSize")
            initialize = false
        }
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize
        )
        // A recorder that did not reach STATE_INITIALIZED is released and dropped, so audioRecord
        // is non-null only after a good setup.
        if (audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord?.release()
            audioRecord = null
            Log.e(TAG, "Audio Record initialization failed")
            initialize = false
        }
        return initialize
    }

    /**
     * Starts writing PCM data to a WAV file using AudioFormat.ENCODING_PCM_16BIT mode.
     */
    private fun writeRecordingLoop(recorder: AudioRecord) {
        // The same array is reused for every read, so a dataCallback that keeps the bytes must
        // copy them before returning.
        val data = ByteArray(bufferSize)
        var outputStream: FileOutputStream? = null
        try {
            // Write wave header info to the file.
            val wavFile = File(recordPath!!)
            outputStream = FileOutputStream(wavFile)
            // These values must match the sample rate, channel mask and encoding used in
            // initialize, or the header will describe the audio wrongly.
            writeWavHeader(outputStream, 44100, 1, 16)
            // Runs until stopRecording sets isRecording to false on another thread.
            while (isRecording) {
                val numBytes = recorder.read(data, 0, data.size)
                if (numBytes > 0) {
                    if (dataCallback != null) {
                        dataCallback?.invoke(data, 0, numBytes)
                    }
                    // FileOutputStream is unbuffered, so the file length already includes every
                    // write when patchWavHeader reads it.
                    outputStream.write(data, 0, numBytes)
                }
            }

            // Set file size to the wav header
            patchWavHeader(wavFile)
        } catch (e: IOException) {
            Log.e(TAG, "startRecording: $e")
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close()
                }
            } catch (e: IOException) {
                Log.e(TAG, "startRecording: $e")
            }
        }
    }

    @Throws(IOException::class)
    private fun patchWavHeader(wavFile: File) {
        // If the file is missing, it is silently left unpatched.
        if (!wavFile.exists()) return
        val wavFileSize = wavFile.length()
        val raf = RandomAccessFile(wavFile, "rw")

        // WAV sizes are little-endian, RandomAccessFile writes big-endian
        // ChunkSize = 4 + (8 + SubChunk1Size) + (8 + SubChunk2Size)
        // SubChunk1 is fmt chunk, SubChunk2 is data chunk
        raf.seek(4)
        // For one second of audio (88200 data bytes plus the 44-byte header, 88244 in all), offset
        // 4 gets 88236 and offset 40 gets 88200; reverseBytes turns RandomAccessFile's big-endian
        // writes into WAV's little-endian order.
        raf.writeInt(Integer.reverseBytes((wavFileSize - 8).toInt()))

        // SubChunk2Size = NumSamples * NumChannels * BitsPerSample/8
        raf.seek(40)
        raf.writeInt(Integer.reverseBytes((wavFileSize - 44).toInt()))
        raf.close()
    }

    @Throws(IOException::class)
    private fun writeWavHeader(
        out: FileOutputStream,
        sampleRate: Int,
        channels: Int,
        bitPerSample: Int
    ) {
        // Written as zero here; patchWavHeader later overwrites it with the real data size at
        // offset 40.
        val dataLength = 0

        // The fields add up to exactly 44 bytes, which puts the chunk size at offset 4 and the
        // data size at offset 40, the two places patchWavHeader seeks to.
        val wavHeader = ByteBuffer.allocate(44)
        wavHeader.order(ByteOrder.LITTLE_ENDIAN)

        // Chunk ID (RIFF)
        wavHeader.put("RIFF".toByteArray())

        // Chunk Size (4 bytes), set later
        wavHeader.putInt(0)
        wavHeader.put("WAVE".toByteArray())

        // SubChunk1ID
        wavHeader.put("fmt ".toByteArray())

        // SubChunk1Size is always 16 for PCM
        wavHeader.putInt(16)

        // 1 for PCM
        wavHeader.putShort(1.toShort())

        // NumChannels
        wavHeader.putShort(channels.toShort())

        // SampleRate
        wavHeader.putInt(sampleRate)

        // ByteRate = SampleRate * NumChannels * BitsPerSample/8
        wavHeader.putInt(sampleRate * channels * bitPerSample / 8)

        // BlockAlign = NumChannels * BitsPerSample/8
        wavHeader.putShort((channels * bitPerSample / 8).toShort())

        // BitsPerSample
        wavHeader.putShort(bitPerSample.toShort())

        // Subchunk2ID
        wavHeader.put("data".toByteArray())

        // SubChunk2Size
        wavHeader.putInt(dataLength)
        out.write(wavHeader.array(), 0, 44)
    }

    fun deleteRecord() {
        Log.d(TAG, "deleteRecord: ")
        // Does nothing to the file when no path is set, but still clears the path.
        if (!TextUtils.isEmpty(recordPath)) {
            val outputFile = File(recordPath)
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    Log.w(TAG, "discardRecord: delete file failed")
                }
            }
        }
        // Cleared even when the delete failed, so a failed delete leaves an orphan file that
        // nothing refers to any more.
        recordPath = null
    }

    /**
     * Returns INIT_FAILED when setup fails, MIC_IN_USE when the recorder does not enter the
     * recording state, and otherwise SUCCESS.
     */
    fun startRecording(recordingCallback: ((ByteArray, Int, Int) -> Unit)?): RecordStartResult {
        if (!initialize()) {
            Log.w(TAG, "startRecording: initialization failed")
            return RecordStartResult.INIT_FAILED
        }
        dataCallback = recordingCallback
        // The file is created only after a successful setup, so INIT_FAILED leaves no empty file
        // behind.
        createRecordFile()
        Log.d(TAG, "startRecording: ")
        val recorder = audioRecord
        if (recorder != null) {
            // The flag is set before the writer thread starts; otherwise the loop could see false
            // and exit at once.
            isRecording = true
            recorder.startRecording()
            return if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                // The writer thread is started only when the recorder actually reached
                // RECORDSTATE_RECORDING.
                Thread { writeRecordingLoop(recorder) }.start()
                RecordStartResult.SUCCESS
            } else {
                RecordStartResult.MIC_IN_USE
            }
        }
        return RecordStartResult.SUCCESS
    }

    fun stopRecording(isDiscardPath: Boolean) {
        Log.d(TAG, "stopRecording: ")
        if (audioRecord != null) {
            // Clearing the flag lets the writer loop finish and patch the header; stop and release
            // here do not wait for that thread.
            isRecording = false
            audioRecord!!.stop()
            audioRecord!!.release()
        }
        audioRecord = null
        // When true, the recorded file is deleted and recordPath is cleared; when false, the file
        // and its path are kept for the caller.
        if (isDiscardPath) {
            deleteRecord()
        }
        dataCallback = null
    }
}
