package com.belrazo.mepsdk.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.belrazo.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import app.util3.FileUriUtil
import core.AppContext

/**
 * This class is a utility class to manage URIs.
 *
 */
object UriUtil {
    private const val TAG = "UriUtil"

    /**
     * Copy the content of an InputStream to a Uri.
     *
     * @param context     The context
     * @param inputStream The InputStream for input
     * @param targetUri   The Uri to receive the content
     * @return The Uri as completed, or null if copying failed
     */
    @Throws(IOException::class)
    private fun copyToUri(context: Context, inputStream: InputStream, targetUri: Uri): Uri? {
        // On any exception the method returns null, but the finally block still flushes and closes
        // the stream, and an IOException from that step reaches the caller.
        var out: OutputStream? = null
        try {
            out = context.contentResolver.openOutputStream(targetUri)
            // A null stream from the resolver means nothing is written, yet the target Uri is
            // still returned.
            if (out != null) {
                copyStream(inputStream, out)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error while copying content ", ex)
            return null
        } finally {
            out?.flush()
            out?.close()
        }
        return targetUri
    }

    /**
     * Copy the content from an InputStream to another OutputStream. It is the responsibility of the
     * caller to close both streams.
     *
     * @param input The InputStream for input
     * @param out   The OutputStream for output
     * @return The total number of bytes copied
     * @throws IOException While IO error occurred
     */
    @Throws(IOException::class)
    private fun copyStream(input: InputStream, out: OutputStream): Long {
        // Reads may return fewer bytes than the buffer holds. For example, 10000 bytes could
        // arrive as 4096 + 4096 + 1808, and size ends at 10000.
        var size: Long = 0
        val buffer = ByteArray(4096)
        var read = input.read(buffer)
        while (read != -1) {
            out.write(buffer, 0, read)
            size += read.toLong()
            read = input.read(buffer)
        }
        return size
    }

    private fun ensureFile(file: File?): Boolean {
        try {
            val parent = file?.parentFile
            if (parent != null) {
                // `or` evaluates both sides. For a folder that already exists, mkdirs just returns
                // false, so the check still passes.
                if (parent.exists() or parent.mkdirs()) {
                    // The file is created empty here, and the content is written later through the
                    // provider Uri.
                    if (file!!.exists() or file.createNewFile()) {
                        return true
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Only android.resource, content and file Uris are opened. For any other scheme no stream is
     * opened and the caller returns null.
     */
    private fun isSupportedScheme(uri: Uri): Boolean {
        val scheme = uri.scheme
        return (TextUtils.equals(scheme, ContentResolver.SCHEME_ANDROID_RESOURCE)
                || TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)
                || TextUtils.equals(scheme, ContentResolver.SCHEME_FILE))
    }

    /**
     * Persist the content from the provided URI to our scratch app space and return the content
     * URI to our scratch app space.
     *
     * @param sourceUri The origin content URI, usually returned from other processes after
     * capturing the content requested.
     * @return The URI to our scratch app space as duplication of the content.
     */
    @JvmStatic
    fun persistToScratchSpace(sourceUri: Uri?): Uri? {
        Log.d(TAG, "persistContentToScratchSpace() sourceUri=$sourceUri")
        sourceUri ?: return null
        var provider: Uri? = null
        var stream: InputStream? = null
        val context = AppContext.getContext()
        val fileName = FileUriUtil.getFileName(context, sourceUri)
        try {
            // A missing source is logged and leaves stream null, so no Uri is returned.
            if (isSupportedScheme(sourceUri)) {
                stream = context.contentResolver.openInputStream(sourceUri)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        val extension = FileUriUtil.getExtension(context, sourceUri)
        val file = ScratchFileProvider.createScratchFile(fileName, extension)
        Log.d(TAG, "persistContentToScratchSpace() file=$file, extension=$extension")
        if (ensureFile(file) && stream != null) {
            // The original file name is passed as the display name, so receivers see it rather
            // than the name on disk.
            provider =
                FileProvider.getUriForFile(context, ScratchFileProvider.getAuthority(), file, fileName)
            provider = copyToUri(context, stream, provider)
        }
        // The input stream is closed here because copyToUri leaves it open.
        stream?.close()
        Log.i(TAG, "persistContentToScratchSpace(), return $provider")
        return provider
    }

    /**
     * Helper to persist multiple URIs.
     *
     * @param sourceUriList The list of content URIs to persist
     * @return The list of persisted content URIs.
     */
    @JvmStatic
    fun persistAllToScratchSpace(sourceUriList: List<Uri?>): List<Uri?> {
        val persisted: MutableList<Uri?> = ArrayList()
        // Uris that fail to persist are dropped, so the result can be shorter than the input and
        // positions need not line up.
        for (uri in sourceUriList) {
            val modifiedUri = persistToScratchSpace(uri)
            modifiedUri?.let { persisted.add(it) }
        }
        return persisted
    }
}
