/*
 * Shows an envelope's documents in a preview screen and hides them until DocuSign access is in
 * place. initViews builds a RecyclerView adapter over the view model's document list. Tapping an
 * item downloads that file, by the template path or the envelope path depending on isTemplateMode,
 * and opens a preview fragment on the back stack. Sending is turned off and a not-authorized
 * message replaces the attachment list in two cases: needsDocusignAuth reports missing access, or
 * an error or event with code 2083 arrives. When the current organization owns the envelope, that
 * message carries a link: doReconnected starts the OAuth flow, authLauncher receives the result
 * and doDocusignAuth restores the attachments and sending.
 */
package com.talmelor.service.docusign

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.color.ThemeColors
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.talmelor.central.auth.AuthConstants
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthParams
import com.talmelor.central.auth.registerForOAuthResult
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.ActionPreviewFragment
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import core.AppContext
import app.envelope.DocuSignClient
import envelope.NewEnvelopeViewModel
import envelopedata.DSDocumentList
import integration.model.EnvelopeParams
import app.files.FileInfo
import app.interactor.MyProfileInteractorImpl
import java.io.File
import java.util.ArrayList
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import app.model2.Board
import app.model2.BoardUser
import app.model2.Transaction
import res.R
import app.util2.DisplayNameUtils

class EnvelopePreviewFragment : ActionPreviewFragment() {
    /**
     * Created as a property so the launcher exists before doReconnected can launch it. The success
     * callback ignores a null result without showing any alert, so the not-authorized message
     * simply stays on screen.
     */
    private val authLauncher = registerForOAuthResult(
        { result ->
            Log.d("EnvelopePreviewFragment", "auth success: $result")
            result?.let {
                // Only a result whose provider is DocuSign goes on to authorization; a result from
                // any other provider counts as denied.
                if (it.provider == AuthConstants.DOCUSIGN) {
                    doDocusignAuth(it)
                } else {
                    AndroidUtils.showAccessDeniedAlert(requireContext())
                }
            }
        },
        { errorCode: Int, message: String? ->
            Log.e("EnvelopePreviewFragment", "auth failed: errorCode=$errorCode, message=$message")
            // Every OAuth failure ends in the same alert, whatever the error code or message.
            AndroidUtils.showAccessDeniedAlert(requireContext())
        }
    )

    /**
     * Both views are lateinit and assigned in initViews, so updateAuthorizationState and
     * doDocusignAuth must not run before it.
     */
    private lateinit var notAuthorized: TextView
    private lateinit var attachmentTitle: TextView

    /**
     * Passes the OAuth result to DocuSignClient.authorize in the fragment's lifecycleScope, with
     * the progress indicator shown until one of the two callbacks runs. On success it undoes what
     * updateAuthorizationState did: it hides the message, shows the title and attachments, and
     * re-enables sending.
     */
    private fun doDocusignAuth(result: OAuthParams) {
        Log.d("EnvelopePreviewFragment", "doDocusignAuth: ")
        ProgressHelper.show(requireContext())
        DocuSignClient.authorize(lifecycleScope,
                result,
                {
                    ProgressHelper.hide()
                    notAuthorized.visibility = View.GONE
                    attachmentTitle.visibility = View.VISIBLE
                    // attachmentsLayout comes from the parent class and is asserted non-null here.
                    attachmentsLayout!!.visibility = View.VISIBLE
                    // after authorization, allow sending
                    updateSendMenu(true)
                    // invalidate menu
                    hostActivity?.invalidateOptionsMenu()
                },
                { errorCode: Int, message: String? ->
                    ProgressHelper.hide()
                    // The progress indicator is hidden before the alert, so the alert is not left
                    // sitting under it.
                    AndroidUtils.showAccessDeniedAlert(requireContext())
                })
    }

    /**
     * Returns true only when all of these hold: the template is a Transaction, its type is 75,
     * DocuSignClient is not authorized, extraInfo is present, and the envelope's ownerId equals
     * the current organization's uniqueId. For example, an unauthorized type-75 envelope owned by
     * another organization returns false, so its attachments stay visible.
     */
    private fun needsDocusignAuth(): Boolean {
        val template = viewModel.template
        if (template == null || template !is Transaction) {
            return false
        }
        val transaction = template as Transaction
        if (transaction.type != 75) {
            return false
        }
        if (DocuSignClient.isAuthorized()) {
            return false
        }
        // Without extraInfo the owner cannot be read, so the method reports that no authorization
        // is needed.
        val extra_info = transaction.extraInfo ?: return false
        val envelope = EnvelopeParams(extra_info)
        return (envelope.ownerId == MyProfileInteractorImpl.getInstance().organization.uniqueId)
    }

    /**
     * For any Transaction template, this turns sending off first, even when it later returns early
     * because extraInfo is missing; in that case the views are left as they were. Otherwise it
     * hides the attachments and shows one of three messages.
     */
    private fun updateAuthorizationState() {
        val template = viewModel.template
        if (template == null || template !is Transaction) {
            return
        }

        updateSendMenu(false)
        hostActivity?.invalidateOptionsMenu()

        val transaction = template as Transaction
        val extra_info = transaction.extraInfo ?: return
        val envelope = EnvelopeParams(extra_info)
        notAuthorized.visibility = View.VISIBLE
        attachmentTitle.visibility = View.GONE
        attachmentsLayout!!.visibility = View.GONE
        // The three branches are: the current organization is the owner, which gives a reconnect
        // message with a link; privacy mode, which gives a generic message naming nobody; and any
        // other case, which names the owner found among the board members.
        if (envelope.ownerId == MyProfileInteractorImpl.getInstance().organization.uniqueId) {
            val text = getString(R.string.envelope_reconnect_message, envelope.accountName)
            // The link phrase from the string resource is compiled as a regular expression, so any
            // metacharacters in it act as pattern syntax rather than literal text.
            val pattern = Pattern.compile(getString(R.string.envelope_reconnect_link))
            val matcher = pattern.matcher(text)
            val spannableString = SpannableStringBuilder().append(text)
            var finalStartPosition = 0
            var finalEndPosition = 0
            // the span covers the last match
            while (matcher.find()) {
                finalStartPosition = matcher.start()
                finalEndPosition = matcher.end()
            }
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    doReconnected()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // The underline is removed, so the link is marked only by the color span set
                    // below.
                    ds.isUnderlineText = false
                }
            }
            spannableString.setSpan(
                clickableSpan,
                finalStartPosition,
                finalEndPosition,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The link color is resolved from the theme attribute colorLink through
            // notAuthorized's context.
            val colorSpan = ForegroundColorSpan(
                ThemeColors.getViewColor(
                    notAuthorized, R.attr.colorLink
                )
            )
            spannableString.setSpan(
                colorSpan,
                finalStartPosition,
                finalEndPosition,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            notAuthorized.visibility = View.VISIBLE
            // LinkMovementMethod is needed for the ClickableSpan to receive taps.
            notAuthorized.movementMethod = LinkMovementMethod.getInstance()
            notAuthorized.text = spannableString
        } else if (MyProfileInteractorImpl.getInstance().organization.isPrivacyMode) {
            notAuthorized.visibility = View.VISIBLE
            notAuthorized.text = getString(R.string.envelope_not_authorized)
        } else {
            // A new Board with only its id set is asked for its members. If no member's uniqueId
            // matches the owner, user is null and is passed as such to DisplayNameUtils.
            val board = Board()
            board.setId(transaction.boardId)
            val user: BoardUser? =
                board.getMembers(true).firstOrNull { envelope.ownerId == it.uniqueId }
            notAuthorized.visibility = View.VISIBLE
            notAuthorized.text = getString(
                R.string.envelope_owner_not_authorized,
                DisplayNameUtils.getUserDisplayName(
                    user
                ),
                envelope.accountName
            )
        }
    }

    private fun doReconnected() {
        // fetchLoginUrl runs inside the coroutine, so the OAuth screen opens only after the URL is
        // available. The result comes back through authLauncher.
        lifecycleScope.launch {
            val docusignLoginUri = DocuSignClient.fetchLoginUrl()
            Log.d("EnvelopePreviewFragment", "onViewCreated: connecting...")
            authLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    AuthConstants.DOCUSIGN,
                    docusignLoginUri,
                    DocuSignClient.redirectUri()
                )
            )
        }
    }

    /**
     * The attachments argument is not used; visibility depends only on needsDocusignAuth.
     */
    override fun updateAttachmentsVisibility(attachments: List<FileInfo>) {
        if (needsDocusignAuth()) {
            attachmentsLayout!!.visibility = View.GONE
        } else {
            attachmentsLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * actionEvents is given a code-0 placeholder before observing, so the observer's first
     * delivery is that event rather than an earlier value. Only code 2083 refreshes the
     * authorization state; all other codes are ignored here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // add observers on livedata
        (viewModel as NewEnvelopeViewModel).actionEvents.value = ActionError(0, "init")
        (viewModel as NewEnvelopeViewModel).actionEvents.observe(viewLifecycleOwner) { event ->
            if (event.code == 2083) {
                updateAuthorizationState()
            }
        }
    }

    /**
     * notAuthorized is assigned before the closing needsDocusignAuth check; that order is required
     * because updateAuthorizationState writes to it.
     */
    override fun initViews(itemView: View) {
        super.initViews(itemView)

        attachmentTitle = itemView.findViewById(R.id.preview_attachment_title)
        attachmentTitle.text = getString(R.string.envelope_attachments)

        val adapter = AttachmentAdapter(requireContext(), viewModel, object : DocumentClickListener {
            override fun onDocumentSelected(documentInfo: DSDocumentList.Item) {
                showProgress()
                // In template mode there are two nested asynchronous steps, prepareTemplate and
                // then downloadTemplateDocument. Each step has its own error callback, and in both
                // a 2083 code switches to the not-authorized state instead of showing the alert.
                if (viewModel.isTemplateMode) {
                    (viewModel as NewEnvelopeViewModel).prepareTemplate({
                        (viewModel as NewEnvelopeViewModel).downloadTemplateDocument(documentInfo, { file ->
                            hideProgress()
                            // The preview is added over fragment_container rather than replacing
                            // this fragment, and it goes on the back stack, so Back returns to
                            // this list.
                            parentFragmentManager
                                .beginTransaction()
                                .add(
                                    R.id.fragment_container,
                                    BaseTemplateListFragment.newInstance(
                                        file!!.path, documentInfo.name!!, true
                                    ),
                                    "TAG_DOC_PREVIEW"
                                )
                                .addToBackStack(null)
                                .commit()
                        }, { errorCode: Int, errorMessage: String? ->
                            hideProgress()
                            if (errorCode == 2083) {
                                updateAuthorizationState()
                            } else {
                                AndroidUtils.showAccessDeniedAlert(requireContext())
                            }
                        })
                    }, { errorCode: Int, errorMessage: String? ->
                        hideProgress()
                        if (errorCode == 2083) {
                            updateAuthorizationState()
                        } else {
                            AndroidUtils.showAccessDeniedAlert(requireContext())
                        }
                    })
                } else {
                    (viewModel as NewEnvelopeViewModel).downloadEnvelopeDocument(
                        documentInfo.id!!,
                        documentInfo.name.toString(),
                        { id: String, file: File? ->
                            hideProgress()
                            // In envelope mode the same preview is opened.
                            parentFragmentManager
                                .beginTransaction()
                                .add(
                                    R.id.fragment_container,
                                    BaseTemplateListFragment.newInstance(
                                        file!!.path, documentInfo.name!!, true
                                    ),
                                    "TAG_DOC_PREVIEW"
                                )
                                .addToBackStack(null)
                                .commit()
                        }, { errorCode: Int, errorMessage: String? ->
                            hideProgress()
                            // Unlike template mode, the error code is not checked here; every
                            // failure shows the access-denied alert.
                            AndroidUtils.showAccessDeniedAlert(requireContext())
                        })
                }
            }
        })

        // Assigned here, after the adapter is created, and before the authorization check below,
        // which reads it.
        notAuthorized = itemView.findViewById<View>(R.id.tv_not_authorized) as TextView

        attachmentsRecyclerView.adapter = adapter

        if (needsDocusignAuth()) {
            updateAuthorizationState()
        }

    }

    /**
     * Holds no copy of the documents. Each call reads the view model's current documentList, so
     * the count and each bound item follow whatever that list holds at that moment. The view model
     * must be a NewEnvelopeViewModel, or the casts throw.
     */
    class AttachmentAdapter(
        private val context: Context, viewModel: ActionViewModel<*>, listener: DocumentClickListener?
    ) : RecyclerView.Adapter<AttachmentViewHolder>() {
        private val viewModel: ActionViewModel<*>
        private val listener: DocumentClickListener?
        private val documents: List<DSDocumentList.Item>
            get() {
                // A null documentList gives an empty list, so getItemCount returns 0.
                if ((viewModel as NewEnvelopeViewModel).documentList == null) {
                    return ArrayList()
                }
                return (viewModel as NewEnvelopeViewModel).documentList?.items!!
            }

        override fun getItemCount(): Int {
            return documents.size
        }

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            holder.bindDocument(documents[position])
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): AttachmentViewHolder {
            // Each holder gets the adapter's context, view model and listener; the click listener
            // is attached once, when the holder is created.
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_envelope_attachment, parent, false)
            return AttachmentViewHolder(context, viewModel, itemView, listener)
        }

        init {
            this.viewModel = viewModel
            this.listener = listener
        }
    }

    class AttachmentViewHolder(
        private val context: Context,
        private val viewModel: ActionViewModel<*>,
        itemView: View,
        listener: DocumentClickListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView
        private val subtitleView: TextView
        private val thumbnailView: ImageView
        private var progressBar: ProgressBar?
        private val listener: DocumentClickListener?

        companion object {
            // Reads the document from the view's tag, which bindDocument sets. If the tag is not a
            // document item, for example because the holder was never bound, the click is ignored.
            private fun onItemClick(
                holder: AttachmentViewHolder,
                view: View
            ) {
                val docInfo = view.getTag()
                if (docInfo is DSDocumentList.Item) {
                    holder.listener?.onDocumentSelected(docInfo)
                    return
                }
            }
        }

        /**
         * The subtitle is always the literal "-". The thumbnail loads asynchronously, and each
         * callback compares the tag's id with the id it was started for, so a recycled holder
         * never receives a stale image. For example, a holder bound to A and rebound to B before
         * A's thumbnail arrives sees tag id B in A's callback and returns.
         */
        fun bindDocument(docInfo: DSDocumentList.Item) {
            itemView.setTag(docInfo)
            titleView.text = docInfo.name
            subtitleView.visibility = View.VISIBLE
            subtitleView.text = "-"
            // The thumbnail source follows the same template/envelope split as the click handling
            // in initViews.
            if (viewModel.isTemplateMode) {
                (viewModel as NewEnvelopeViewModel).loadTemplateThumbnail(
                    docInfo
                ) { file: File? ->
                    if ((itemView.getTag() as? DSDocumentList.Item)?.id != docInfo.id) return@loadTemplateThumbnail
                    // Center-crop is applied first, then rounded corners with a radius taken from
                    // the attachment_thumbnail_radius dimension.
                    val requestOptions = RequestOptions()
                    requestOptions.transform(
                        CenterCrop(),
                        RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.attachment_thumbnail_radius))
                    )
                    Glide.with(thumbnailView.getContext())
                        .load(file)
                        .apply(requestOptions)
                        .into(thumbnailView)
                }
            } else {
                (viewModel as NewEnvelopeViewModel).loadEnvelopeThumbnail(
                    docInfo.id!!,
                    { id: String, file: File? ->
                        if ((itemView.getTag() as? DSDocumentList.Item)?.id != id) return@loadEnvelopeThumbnail
                        // The same transform as in the template branch, so both modes look alike.
                        val requestOptions = RequestOptions()
                        requestOptions.transform(
                            CenterCrop(),
                            RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.attachment_thumbnail_radius))
                        )
                        Glide.with(thumbnailView.getContext())
                            .load(file)
                            .apply(requestOptions)
                            .into(thumbnailView)
                    }
                )
            }
        }

        init {
            this.listener = listener
            titleView = itemView.findViewById(R.id.tv_title)
            subtitleView = itemView.findViewById(R.id.tv_subtitle)
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail)
            progressBar = itemView.findViewById(R.id.progress_bar)
            // The progress bar may be absent from the layout; if present, it is hidden when the
            // holder is created.
            progressBar?.visibility = View.GONE
            // The item is read from the tag at click time, so a click follows the holder's latest
            // binding.
            itemView.setOnClickListener({ view -> onItemClick(this, view) })
        }
    }

    /**
     * Implemented in initViews; it receives the tapped document item.
     */
    interface DocumentClickListener {
        fun onDocumentSelected(documentInfo: DSDocumentList.Item)
    }

    companion object {
        /**
         * The view model is set directly on the new instance. Every NewEnvelopeViewModel cast in
         * this fragment needs that runtime type.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = EnvelopePreviewFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
