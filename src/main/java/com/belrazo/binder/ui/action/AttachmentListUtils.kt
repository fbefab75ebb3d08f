/*
 * Helpers that add one attachment row to a LinearLayout, either for the first reference of a
 * BinderReference or for a given file or page. Only a Document2 gets a title, a subtitle, a
 * thumbnail and a click handler. Any other object leaves a blank row and shows an error alert. The
 * JvmName lets Java call these as AttachmentListUtils.
 */
@file:JvmName("AttachmentListUtils")

package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import app.actionobject.BaseFlowViewHolder
import app.model2.BaseObject
import app.model2.BinderReference
import app.model2.Document2
import app.res.LayoutRes
import app.res.ViewIds2

/**
 * Binds the first referenced file of the entity
 */
fun bindAttachmentList(entity: BinderReference, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: BaseFlowViewHolder.ActionListener) {
    val references = entity.references
    // A null or empty reference list passes null, which adds no row.
    addAttachmentView(
        if (!references.isNullOrEmpty()) references[0] else null,
        mContext, mAttachmentListLayout, mActionListener, entity.isDdr
    )
}

fun addAttachmentView(fileOrPage: BaseObject?, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: BaseFlowViewHolder.ActionListener, isFromDDR: Boolean) {
    if (fileOrPage == null) {
        return
    }
    // The row is added to the layout before it is filled, so even a non-document object leaves a
    // blank row in the list.
    val view = LayoutInflater.from(mContext).inflate(LayoutRes.attachmentItem, null)
    mAttachmentListLayout.addView(view)
    val fileName = view.findViewById<TextView>(ViewIds2.attachmentTitle)
    val fileSubtitle = view.findViewById<TextView>(ViewIds2.attachmentSubtitle)
    val fileImage = view.findViewById<ImageView>(ViewIds2.attachmentThumb)
    fileSubtitle.visibility = View.VISIBLE
    val isBinderFile = fileOrPage is Document2
    if (isBinderFile) {
        val fileSubtitleStr = FileViewHolder.getFileSubtitle(mContext, fileOrPage as Document2)
        // An empty subtitle is made INVISIBLE rather than GONE, so the row keeps its height.
        if (fileSubtitleStr.isNotEmpty()) {
            fileSubtitle.text = fileSubtitleStr
        } else {
            fileSubtitle.visibility = View.INVISIBLE
        }
        fileName.text = FileViewHolder.getFileTitle(mContext, fileOrPage)
    } else {
        fileSubtitle.visibility = View.INVISIBLE
        fileName.text = ""
    }
    if (isBinderFile) {
        FileViewHolder.bindThumbnail(fileOrPage as Document2, fileImage)
        // The click passes the object and the DDR flag to the listener's onFileClick.
        view.setOnClickListener { v -> onAttachmentClicked(mActionListener, fileOrPage, isFromDDR, v) }
    } else {
        Log.w("ActionAttachmentUtils", "fileOrPage is not a BinderFile")
        // A non-document row gets no click handler, and the error alert opens with no callback.
        AndroidUtils.showErrorAlertWithCallback(mContext, null)
    }
}

private fun onAttachmentClicked(mActionListener: BaseFlowViewHolder.ActionListener, fileOrPage: BaseObject, isFromDDR: Boolean, v: View) {
    mActionListener.onFileClick(fileOrPage, isFromDDR)
}

/** The names the Java flow holders call: one reference's first file, and one file or page. */
fun addItemView(entity: BinderReference, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: BaseFlowViewHolder.ActionListener) =
    bindAttachmentList(entity, mContext, mAttachmentListLayout, mActionListener)

/**
 * Same as addAttachmentView, exposed under the name the Java holders call.
 */
fun addAttachmentViews(fileOrPage: BaseObject?, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: BaseFlowViewHolder.ActionListener, isFromDDR: Boolean) =
    addAttachmentView(fileOrPage, mContext, mAttachmentListLayout, mActionListener, isFromDDR)
