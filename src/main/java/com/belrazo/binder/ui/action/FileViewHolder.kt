/*
 * Draws one file attachment row in a RecyclerView and turns taps on that row into view model and
 * listener calls. bind looks up the row's FileInfo id in the view model's uploadedFiles and
 * fileErrors maps. A found document shows its title, subtitle and thumbnail. Otherwise the row
 * shows an error, link or size text, a progress bar and a type icon. The click handlers read the
 * FileInfo back from view tags that bind sets, so bind must run before any tap is handled. The
 * companion helpers build titles and subtitles from a document's first page and load thumbnails
 * through Glide, checking the ImageView tag so that a recycled view is not painted with another
 * file's image.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import app.model2.BaseObject
import app.model2.Binder2
import app.model2.BinderPage
import app.model2.Board
import app.model2.Document2
import app.res.DrawableIds
import app.res.Placeholders
import app.res.StringRes
import app.res.ViewIds2
import app.util2.DisplayNameUtils
import app.util2.FilePermissions
import app.util2.FileRules
import app.util2.FileSizeFormatter
import app.util2.UserCapUtil
import app.util3.FileUriUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions
import app.files.FileInfo
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import file.browser.SortOptions

/**
 * One holder is reused for many rows, so each bind call must reset every view whose state depends
 * on the bound item.
 */
class FileViewHolder(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    itemView: View,
    private val listener: FileActionListener?
) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView
    private val subtitleView: TextView
    private val thumbnailView: ImageView
    private val fileTypeView: ImageView
    /**
     * The optional views are nullable because findViewById returns null when the inflated layout
     * lacks that id; every use goes through ?. so one holder class serves several layouts.
     */
    private val progressBar: ProgressBar?
    private val removeView: ImageView?
    private val primaryButton: Button?
    private val cancelButton: Button?
    private val settingsButton: Button?
    private val secondaryButton: Button?

    init {
        titleView = itemView.findViewById(ViewIds2.tv_title)
        subtitleView = itemView.findViewById(ViewIds2.tv_subtitle)
        thumbnailView = itemView.findViewById(ViewIds2.iv_thumbnail)
        // The file type icon is hidden as soon as the holder is built.
        fileTypeView = itemView.findViewById<ImageView>(ViewIds2.iv_file_type).also { it.visibility = View.GONE }
        progressBar = itemView.findViewById(ViewIds2.progressBarId)
        removeView = itemView.findViewById(ViewIds2.removeId)
        primaryButton = itemView.findViewById(ViewIds2.primaryId)
        cancelButton = itemView.findViewById(ViewIds2.cancelId)
        settingsButton = itemView.findViewById(ViewIds2.settingsId)
        secondaryButton = itemView.findViewById(ViewIds2.secondaryId)

        // Listeners are set once per holder and read the view's tag only at tap time, so the same
        // listener serves whatever item was bound last.
        removeView?.setOnClickListener { onRemoveClick(it) }
        primaryButton?.setOnClickListener { onPrimaryClick(it) }
        itemView.setOnClickListener { onItemClick(it) }
        settingsButton?.setOnClickListener { onSettingsClick(it) }
        secondaryButton?.setOnClickListener { onSecondaryClick(it) }
    }

    private fun onRemoveClick(view: View) {
        // The unchecked cast throws if the view is tapped before bind has stored a FileInfo in its
        // tag.
        val fileInfo = view.tag as FileInfo
        viewModel.removeAttachment(fileInfo)
    }

    private fun onPrimaryClick(view: View) {
        val fileInfo = view.tag as FileInfo
        viewModel.removeAttachment(fileInfo)
    }

    private fun onItemClick(view: View) {
        // Unlike the button handlers, this checks the tag type first, so a tap on a row that was
        // never bound is ignored.
        if (view.tag is FileInfo) {
            listener?.onFileRemoved(view.tag as FileInfo)
        }
    }

    private fun onSettingsClick(view: View) {
        AndroidUtils.showVersionInfo(context)
    }

    private fun onSecondaryClick(view: View) {
        val fileInfo = view.tag as FileInfo
        viewModel.removeAttachment(fileInfo)
    }

    fun bind(fileInfo: FileInfo, showRemove: Boolean) {
        // Each tappable view carries the FileInfo so its handler can recover the item without
        // holding a position; settingsButton gets no tag because its handler ignores it.
        itemView.tag = fileInfo
        removeView?.tag = fileInfo
        primaryButton?.tag = fileInfo
        cancelButton?.tag = fileInfo
        secondaryButton?.tag = fileInfo
        titleView.text = fileInfo.title

        // A recycled holder may still have INVISIBLE from an earlier bind, so visibility is
        // restored before either branch decides again.
        subtitleView.visibility = View.VISIBLE
        // A document found for this id puts the row into its document layout; with no document,
        // the else branch shows upload state instead.
        val file = viewModel.uploadedFiles[fileInfo.id]
        if (file != null) {
            progressBar?.visibility = View.GONE
            if (showRemove) {
                removeView?.visibility = View.VISIBLE
            } else {
                removeView?.visibility = View.GONE
            }

            // Removal is allowed only when autoSave is on; the icon is dimmed to alpha 127 of 255,
            // about half opacity, whenever it is disabled.
            removeView?.isEnabled = viewModel.autoSave
            if (viewModel.autoSave) {
                removeView?.imageAlpha = 255
            } else {
                removeView?.imageAlpha = 127
            }

            titleView.text = getFileTitle(context, file)
            val subtitle = getFileSubtitle(context, file)
            // An empty subtitle, for example from formatFileSize when the size is zero or unknown,
            // hides the text but keeps its space because INVISIBLE is used rather than GONE.
            if (subtitle.isNotEmpty()) {
                // When alertShown is set, the creator's short name is appended, giving text such
                // as "<size>・<creator text>".
                if (viewModel.alertShown) {
                    subtitleView.text = String.format(
                        "%s・%s",
                        subtitle,
                        context.getString(
                            StringRes.creatorNameFormat,
                            DisplayNameUtils.getUserShortName(file.getCreator())
                        )
                    )
                } else {
                    subtitleView.text = subtitle
                }
                subtitleView.visibility = View.VISIBLE
            } else {
                subtitleView.visibility = View.INVISIBLE
            }

            bindThumbnail(file, thumbnailView)
        } else {
            // Before any case is applied, primaryButton is shown and the settings and secondary
            // buttons are hidden; code 2050 is the only case that reverses this.
            val error = viewModel.fileErrors[fileInfo.id]
            if (error != null) {
                settingsButton?.visibility = View.GONE
                secondaryButton?.visibility = View.GONE
                primaryButton?.visibility = View.VISIBLE
                when (error.code) {
                    160 -> {
                        // The limit shown comes from UserCapUtil.getClientMaxBodySize and not from
                        // the failed file's own size.
                        subtitleView.text = context.getString(
                            StringRes.maxFileSizeFormat,
                            FileSizeFormatter.format(UserCapUtil.getClientMaxBodySize())
                        )
                    }
                    2040 -> {
                        subtitleView.setText(StringRes.uploadError2040)
                    }
                    2050 -> {
                        secondaryButton?.visibility = View.VISIBLE
                        primaryButton?.visibility = View.GONE
                        settingsButton?.visibility = View.VISIBLE
                        subtitleView.setText(StringRes.uploadError2050)
                    }
                    3010 -> {
                        // The message holds two parts separated by ';': a name and a size in bytes
                        val es = error.message.split(";")
                        var fileType = ""
                        var fileSize: Long = 0
                        // A message without ';' leaves the type empty and the size at 0. A size
                        // part that does not parse is logged and also leaves 0, so the text still
                        // renders.
                        if (es.size > 1) {
                            fileType = es[0].trim()
                            try {
                                fileSize = es[1].trim().toLong()
                            } catch (e: NumberFormatException) {
                                Log.e("NewActionFragment", "Parse file size failed for " + e.message)
                            }
                        }

                        val sizeText = FileSizeFormatter.format(fileSize)
                        if (fileType.endsWith(".")) {
                            // replace strips every dot, not only the last one: "pdf." becomes
                            // "pdf", and "tar.gz." becomes "targz".
                            fileType = fileType.replace(".", "")
                        }

                        subtitleView.text = context.getString(StringRes.fileTypeSizeFormat, fileType, sizeText)
                    }
                    else -> {
                        subtitleView.setText(StringRes.uploadErrorDefault)
                    }
                }
            } else if (fileInfo.isLink) {
                subtitleView.text = fileInfo.uri.toString()
            } else if (fileInfo.size != 0L) {
                subtitleView.text = FileSizeFormatter.format(fileInfo.size)
            } else {
                subtitleView.visibility = View.INVISIBLE
            }

            // With no document for this id, the progress bar is shown and removal is hidden
            // whether or not an error was found.
            progressBar?.visibility = View.VISIBLE
            removeView?.visibility = View.GONE

            val uri = fileInfo.uri
            if (fileInfo.isLink) {
                // Glide is given the application context, so the load is not tied to the hosting
                // activity's lifecycle.
                Glide.with(AppContext.context)
                    .load(DrawableIds.linkIcon)
                    .into(thumbnailView)
            } else {
                // The icon is chosen from the extension that FileUriUtil reads from the uri; a
                // null uri falls back to the default file icon.
                Glide.with(AppContext.context)
                    .load(
                        if (uri != null) FilePermissions.getFileIcon(
                            FileUriUtil.getExtension(
                                context,
                                uri
                            )
                        ) else DrawableIds.defaultFileIcon
                    )
                    .transform(RoundedCorners(AppContext.getPlaceholderDrawable(Placeholders.defaultPlaceholder)))
                    .into(thumbnailView)
            }
        }
    }

    companion object {
        /**
         * A Binder2 uses its fileName. Other documents use name, except when the first page is
         * type 60 and the name is empty.
         */
        fun getFileTitle(context: Context, file: Document2): String {
            if (file is Binder2) {
                return file.fileName
            }

            val firstPage = file.firstPage ?: return file.name
            if (firstPage.pageType == 60) {
                return if (TextUtils.isEmpty(file.name) && firstPage.url != null) {
                    // With an empty name and a page url, the url's host becomes the title; a url
                    // without a host yields an empty title.
                    Uri.parse(firstPage.url).host.orEmpty()
                } else file.name
            }

            return file.name
        }

        /**
         * The result is shown by bind, which hides the subtitle view when this returns an empty
         * string.
         */
        fun getFileSubtitle(context: Context, file: Document2): String {
            val firstPage = file.firstPage
            if (firstPage != null) {
                return when (firstPage.pageType) {
                    60 -> {
                        firstPage.url
                    }
                    90 -> {
                        context.getString(StringRes.pageType90Label)
                    }
                    0 -> {
                        context.getString(StringRes.pageType0Label)
                    }
                    20 -> {
                        // A type 20 page without an originalResource gets a fixed label instead of
                        // a size.
                        if (firstPage.originalResource != null) {
                            formatFileSize(file)
                        } else {
                            context.getString(StringRes.noOriginalFileLabel)
                        }
                    }
                    else -> {
                        formatFileSize(file)
                    }
                }
            } else {
                // This branch is reached only when firstPage is null, so the check passes and the
                // size text is returned.
                if (file.firstPage == null) {
                    return formatFileSize(file)
                }

                return ""
            }
        }

        /**
         * A zero, negative or missing size yields an empty string rather than a formatted zero.
         * For example, a contentLength of 0 returns "".
         */
        private fun formatFileSize(file: Document2): String {
            if (file is Binder2) {
                return if (file.fileSize > 0) FileSizeFormatter.format(file.fileSize) else ""
            } else {
                val originalResource = file.originalResource
                if (originalResource != null) {
                    if (originalResource.contentLength <= 0) {
                        return ""
                    }
                    return FileSizeFormatter.format(originalResource.contentLength)
                } else {
                    return ""
                }
            }
        }

        /**
         * The file id is written into the ImageView tag first. Later checks compare against that
         * tag so that a load finishing after the view was rebound to another file does not draw.
         */
        fun bindThumbnail(file: Document2, thumbnailView: ImageView) {
            thumbnailView.tag = file.id
            val page = file.firstPage
            if (page == null) {
                if (file.id == thumbnailView.tag) {
                    renderThumbnail(thumbnailView, null, file)
                }
            } else if (TextUtils.isEmpty(page.thumbnailPath)) {
                // When the page has no thumbnail path yet, it is asked to produce one, and
                // rendering waits for the callback.
                page.ensureThumbnailPath(ThumbnailLoadCallback(file, thumbnailView, page))
            } else if (file.id == thumbnailView.tag) {
                renderThumbnail(thumbnailView, page.thumbnailPath, file)
            }
        }

        /**
         * A null file does nothing. Otherwise a Board holding only the file's boardId is built,
         * and the page view is opened sorted by date in ascending order.
         */
        fun openAttachment(context: Context, file: Document2?) {
            if (file != null) {
                Log.d("NewActionFragment", "onAttachmentClick: ")
                val board = Board()
                board.id = file.boardId
                val extra = Bundle()
                // These extras ask the page view to show only this file, in view-only mode, with
                // no options menu.
                extra.putBoolean("extra_just_show_this_file", true)
                extra.putBoolean("extra_is_view_only", true)
                extra.putBoolean("show_options_menu", false)
                Navigator.navigateToPageViewWithSort(
                    context,
                    board,
                    file,
                    SortOptions.SortType.DATE,
                    SortOptions.SortOrdering.ASC,
                    true,
                    extra
                )
            }
        }

        /**
         * Both the center crop and the rounded corners are applied in that order. The placeholder
         * is the link icon for type 60 pages and otherwise the icon for the file's type.
         */
        private fun renderThumbnail(thumbnailView: ImageView, path: String?, file: Document2) {
            val options: BaseRequestOptions<*> = RequestOptions()
            val centerCrop: Transformation<Bitmap> = CenterCrop()
            val roundedCorners: Transformation<Bitmap> = RoundedCorners(
                AppContext.getPlaceholderDrawable(
                    Placeholders.defaultPlaceholder
                )
            )
            val list = arrayOf(centerCrop, roundedCorners)
            options.transforms(*list)
            val firstPage = file.firstPage
            if (firstPage != null && firstPage.pageType == 60) {
                options.placeholder(DrawableIds.linkIcon)
            } else {
                options.placeholder(FilePermissions.getFileIcon(FilePermissions.getFileType(file)))
            }
            // Force dark is allowed only for type 0 pages, and the setter is called only on API 29
            // and later, where it exists.
            val isPaperFile = firstPage?.pageType == 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnailView.setForceDarkAllowed(isPaperFile)
            }

            if (!isPaperFile) {
                Glide.with(AppContext.context).load(path)
                    .apply(options).into(thumbnailView)
            } else {
                // Only type 0 pages fall back to FileRules.fallbackPath when no thumbnail path is
                // available; other types load the path as given.
                val computedPath =
                    if (TextUtils.isEmpty(path)) FileRules.fallbackPath(file.firstPage) else path
                Glide.with(AppContext.context).load(computedPath)
                    .apply(options).into(thumbnailView)
            }
        }

        /**
         * Holds the file, the view and the page until ensureThumbnailPath reports back, possibly
         * after the view has been rebound to another file.
         */
        private class ThumbnailLoadCallback(
            private val file: Document2,
            private val thumbnailView: ImageView,
            private val page: BinderPage
        ) : BaseObject.Callback {
            /**
             * Rendering happens only if the view still shows this file, and it reads the page's
             * path at that time rather than the callback's result string.
             */
            override fun onSuccess(requestId: String, result: String) {
                if (file.id == thumbnailView.tag) {
                    renderThumbnail(thumbnailView, page.thumbnailPath, file)
                }
            }

            override fun onProgress(requestId: String, bytesLoaded: Long, bytesTotal: Long) {

            }

            /**
             * An error also renders, so the view still gets its placeholder and transforms, along
             * with the fallback path for type 0 pages, even when no thumbnail path was produced.
             */
            override fun onError(requestId: String, errorCode: Int, errorMessage: String) {
                if (file.id == thumbnailView.tag) {
                    renderThumbnail(thumbnailView, page.thumbnailPath, file)
                }
            }
        }
    }
}
