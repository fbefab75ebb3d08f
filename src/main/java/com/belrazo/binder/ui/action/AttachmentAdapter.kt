/*
 * RecyclerView adapter over the view model's attachments. When showFailedFiles is false, failed
 * attachments are hidden. Shown failed rows use the error layout, and every other row uses the
 * regular file layout. Each holder receives the view model and the listener.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.util.Log
import app.files.FileInfo
import app.res.LayoutRes

class AttachmentAdapter(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    private val showRemove: Boolean = true,
    private val listener: FileActionListener? = null,
    /**
     * Show files data loading failed
     */
    private val showFailedFiles: Boolean = true,
) : RecyclerView.Adapter<FileViewHolder>() {
    init {
        Log.d("NewActionFragment", "showFailedFiles = $showFailedFiles")
    }
    override fun getItemCount(): Int {
        return visibleFiles.size
    }

    // 20: file whose loading failed, 10: regular file
    override fun getItemViewType(position: Int): Int {
        val file = visibleFiles[position]
        // With showFailedFiles off, failed files are filtered out before this point, so every row
        // becomes type 10.
        return if (showFailedFiles && viewModel.fileErrors[file.uuid] != null) {
            20
        } else {
            10
        }
    }

    /**
     * Recomputed on every call from the live attachments and errors. The count and the bound items
     * follow the view model, but the adapter still has to be notified.
     */
    private val visibleFiles: List<FileInfo>
        get() = viewModel.attachments.filter {
            showFailedFiles || viewModel.fileErrors[it.uuid] == null
        }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        holder.bind(visibleFiles[position], showRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = when (viewType) {
            10 -> {
                LayoutInflater.from(context).inflate(LayoutRes.fileItem, parent, false)
            }
            20 -> {
                LayoutInflater.from(context).inflate(LayoutRes.errorFileItem, parent, false)
            }



            else -> null
        }
        // getItemViewType only yields 10 or 20, so the null view is not reached from this adapter.
        return FileViewHolder(context, viewModel, view!!, listener)
    }

}
