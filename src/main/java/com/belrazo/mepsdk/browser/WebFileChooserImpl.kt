/*
 * Serves a WebView file-chooser request through an activity-result launcher, answering the page's
 * callback once. showChooser stores the callback and launches a system chooser that wraps the
 * page's own pick intent, with photo capture, video capture and sound recording offered first. The
 * caller must then pass the launcher's result to onPickResult. Photos and videos are captured into
 * two fixed files created at construction, and a file that exists at result time counts as the
 * picked media. clear deletes both files and drops the callback, and showChooser calls it first so
 * leftovers from an earlier pick are not taken as new captures.
 */
package com.belrazo.mepsdk.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import app.util2.CameraIntents
import app.util2.FeedAdapter
import com.belrazo.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import java.io.File

class WebFileChooserImpl(private val launcher: ActivityResultLauncher<Intent>) {
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val photoFile: File = FeedAdapter.createPictureFile("browser_picture")
    private val videoFile: File = FeedAdapter.createVideoFile("browser_video")

    private fun createSoundIntent(): Intent {
        return Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    fun onPickResult(result: ActivityResult?) {
        Log.d(TAG, "doPickFile: $result")
        // A cancelled pick is answered with null.
        if (result?.resultCode == Activity.RESULT_CANCELED) {
            fileCallback?.onReceiveValue(null)
        } else if (result != null && result.resultCode == Activity.RESULT_OK) {
            // An existing capture file wins over the returned data, and the photo is checked
            // before the video.
            if (photoFile.exists() && fileCallback != null) {
                fileCallback?.onReceiveValue(arrayOf(Uri.fromFile(photoFile)))
            } else if (videoFile.exists() && fileCallback != null) {
                fileCallback?.onReceiveValue(arrayOf(Uri.fromFile(videoFile)))
            } else if (result.data != null && fileCallback != null) {
                // When the result has no data Uri, the callback is answered with null.
                fileCallback?.onReceiveValue(result.data?.data?.let { arrayOf(it) })
            } else {
                fileCallback?.onReceiveValue(null)
            }
        }
        // The callback is dropped in every case, so a late result cannot answer a page twice. When
        // result is null, or its code is neither OK nor CANCELED, no answer is sent before the
        // drop.
        fileCallback = null
    }

    fun showChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ) {
        // A callback still pending from an earlier request is answered with null before it is
        // replaced.
        fileCallback?.onReceiveValue(null)
        clear()
        fileCallback = filePathCallback
        var fileIntent = fileChooserParams?.createIntent()
        // createIntent is not called when fileChooserParams is null, so an empty Intent stands in
        // as the chooser's main intent.
        if (fileIntent == null) {
            fileIntent = Intent()
        }
        // The chooser lists these through EXTRA_INITIAL_INTENTS, ahead of the targets that handle
        // the main intent.
        val extraIntents = arrayOf<Parcelable?>(
            CameraIntents.createPhotoCaptureIntentForFile(photoFile),
            CameraIntents.createVideoCaptureIntent(videoFile),
            createSoundIntent()
        )
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
        launcher.launch(chooserIntent)
    }

    fun clear() {
        Log.d(TAG, "clear: ")
        if (photoFile.exists()) {
            Log.d(TAG, "clear: photoFile is delete? {}", photoFile.delete())
        }
        if (videoFile.exists()) {
            Log.d(TAG, "clear: videoFile is delete? {}", videoFile.delete())
        }
        fileCallback = null
    }

    companion object {
        private const val TAG = "WebFileChooserImpl"
    }
}
