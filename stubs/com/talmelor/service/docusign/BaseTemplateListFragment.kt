// Stand-in for the e-signature provider module's document page (outside code, not available here):
// shows a downloaded envelope or template document (a PDF at "file_path", named "doc_name"), its
// pages one under the other, rendered with the platform's PdfRenderer.
package com.talmelor.service.docusign

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.io.File

class BaseTemplateListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val pages = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val args = arguments ?: Bundle()
        if (args.getBoolean(ARG_SHOW_TITLE, true)) {
            pages.addView(TextView(context).apply { text = args.getString(ARG_DOC_NAME) })
        }
        val path = args.getString(ARG_FILE_PATH)
        if (path != null) {
            renderPages(File(path), pages)
        }
        return ScrollView(context).apply {
            setBackgroundColor(Color.WHITE)
            addView(pages)
        }
    }

    /** One image per page, at the width of the screen; a file that isn't a readable PDF shows nothing. */
    private fun renderPages(file: File, into: LinearLayout) {
        if (!file.exists()) {
            return
        }
        val width = resources.displayMetrics.widthPixels
        try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    for (index in 0 until renderer.pageCount) {
                        renderer.openPage(index).use { page ->
                            val height = (width.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            bitmap.eraseColor(Color.WHITE)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            into.addView(ImageView(into.context).apply {
                                adjustViewBounds = true
                                setImageBitmap(bitmap)
                            })
                        }
                    }
                }
            }
        } catch (e: Exception) {
            into.addView(TextView(into.context).apply { text = file.name })
        }
    }

    companion object {
        const val ARG_FILE_PATH = "file_path"
        const val ARG_DOC_NAME = "doc_name"
        const val ARG_SHOW_TITLE = "show_title"

        @JvmStatic
        fun newInstance(filePath: String, docName: String, showTitle: Boolean): BaseTemplateListFragment {
            val fragment = BaseTemplateListFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_FILE_PATH, filePath)
                putString(ARG_DOC_NAME, docName)
                putBoolean(ARG_SHOW_TITLE, showTitle)
            }
            return fragment
        }
    }
}
