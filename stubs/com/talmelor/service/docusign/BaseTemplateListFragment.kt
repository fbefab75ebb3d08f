// Stand-in for the e-signature provider module's document page (outside code, not available here):
// shows a downloaded envelope or template document (a PDF at "file_path", named "doc_name"), its
// pages one under the other, drawn by the project's PDF stand-in (base.PdfViewerFragment).
package com.talmelor.service.docusign

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import base.PdfViewerFragment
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

    /**
     * One image per page, at the width of the screen, drawn by the project's PDF stand-in (as the file viewer's pages
     * are); a page it can't draw is a plain page that names the file and the page.
     */
    private fun renderPages(file: File, into: LinearLayout) {
        if (!file.exists()) {
            return
        }
        val width = resources.displayMetrics.widthPixels
        val count = PdfViewerFragment.getPageCount(file)
        for (index in 0 until maxOf(count, 1)) {
            val bitmap = if (count > 0) PdfViewerFragment.renderPage(file, index, width) else null
            into.addView(if (bitmap != null) ImageView(into.context).apply {
                adjustViewBounds = true
                setImageBitmap(bitmap)
            } else TextView(into.context).apply {
                text = "${arguments?.getString(ARG_DOC_NAME) ?: file.name} - ${index + 1}"
                minHeight = width
                setBackgroundColor(Color.WHITE)
            })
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
