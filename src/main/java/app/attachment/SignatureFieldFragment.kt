/*
 * Lets a user turn a signature file's unfilled PDF form fields into signable page elements for a
 * chosen signee, and move existing elements from one signee to another. onViewCreated unpacks the
 * file from the fragment arguments and calls initViews. If the file still has unfilled fields, it
 * shows a confirm dialog. Both that dialog and the reassign button open a stacked screen through
 * one result launcher, and every result comes back to handleSigneeResult. The conversion path is a
 * chain of two server calls: first the page elements are created, then the returned element ids
 * are mapped to the signee.
 */
package app.attachment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.R
import core.AppContext
import dialog.AlertDialogBuilder
import app.form.PdfFormData
import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl
import app.model2.Binder2
import app.model2.PageElement
import app.model2.SignatureElement
import app.model2.SigneeElements
import app.model2.Submission
import parcel.ParcelUtil
import analytics.Analytics
import app.util.StringUtils
import app.util2.DisplayNameUtils
import app.util2.FormFieldResolver
import app.util2.FormFieldResolver.FormFieldType
import app.util2.SignAction
import app.util2.ToastUtil
import com.google.gson.Gson
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import java.util.UUID

open class SignatureFieldFragment : PageViewFragment() {

    /**
     * Set only in onViewCreated, so methods that read it must not run before that, or the lateinit
     * access throws.
     */
    protected lateinit var signatureFile: Binder2


    /**
     * Registered as a property initializer so registration happens before the fragment is created,
     * as AndroidX requires. Each launch from the confirm dialog and from the reassign button
     * returns here.
     */
    private val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleSigneeResult(result)
        }

    /**
     * Hook run from onViewCreated after signatureFile is assigned, so overrides can read it.
     */
    open fun initViews() {}

    /**
     * True only with two or more ordered signees.
     */
    open fun hasMultipleSignees(): Boolean {
        return signatureFile.orderedSignees.size > 1
    }

    /**
     * Second step of conversion: sends the signee-to-element mapping built by saveSigneeElements.
     * Failure only shows a toast, and the page elements created in the first step are left as they
     * are.
     */
    private fun submitSignature(
        signature: Binder2,
        signeeElements: List<SigneeElements>,
        currentSignee: Submission
    ) {
        SignatureInteractorImpl().updateSigneeElements(
            signature,
            null,
            signeeElements,
            null,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    ToastUtil.make(
                        contentLayout,
                        R.string.signature_field_save_success,
                        -1,
                        contentLayout.height
                    ).show()
                    pageAdapter.notifyDataSetChanged()
                    // The follow-up sign processing runs only when the Analytics singleton's state
                    // is 4.
                    if (Analytics.getInstance().state == 4) {
                        Analytics.getInstance().setSubmission(currentSignee)
                        // A null result skips text processing and the actions list refresh, but
                        // the adapter is still redrawn above.
                        val elements: List<SignatureElement>? = SignAction.filterSignElements(currentSignee)
                        if (elements != null) {
                            SignAction.processTextElements(elements)
                            binderActionsView.refreshList(true)
                        }
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    ToastUtil.make(
                        contentLayout,
                        R.string.signature_field_save_failed,
                        -1,
                        contentLayout.height
                    ).show()
                }
            })
    }

    /**
     * First step of conversion: creates the page elements on the server. The ids returned in the
     * response, not the local clientUuids, are what get assigned to the signee. If this call
     * fails, submitSignature is never reached.
     */
    private fun saveSigneeElements(
        signature: Binder2,
        elements: List<PageElement>,
        currentSignee: Submission
    ) {

        SignatureInteractorImpl().updatePageElements(
            signature,
            elements,
            null,
            null,
            object : ResultCallback<List<PageElement>> {
                override fun onSuccess(response: List<PageElement>?) {
                    val signeeElements = SigneeElements()
                    signeeElements.orderNumber = currentSignee.orderNumber
                    // userId and teamId are copied only when present, so a team actor leaves
                    // userId at its default, and the same holds the other way round.
                    if (currentSignee.actor?.userId != null) {
                        signeeElements.userId = currentSignee.actor?.userId
                    }
                    if (currentSignee.actor?.teamId != null) {
                        signeeElements.teamId = currentSignee.actor?.teamId
                    }
                    signeeElements.signeeId = currentSignee.id
                    // A null response leaves elements null rather than an empty list.
                    signeeElements.elements = response?.map { it.elementId }
                    submitSignature(signature, arrayListOf(signeeElements), currentSignee)
                }

                override fun onError(errorCode: Int, message: String?) {
                    ToastUtil.make(
                        contentLayout,
                        R.string.signature_field_save_failed,
                        -1,
                        contentLayout.height
                    ).show()
                }
            })
    }

    /**
     * Walks every page that has a card and parses the card JSON with Gson. Only the first entry of
     * the form's pages list is used, and its fields are sorted into reading order. A field is
     * skipped when its value is null, its hidden flag is true, or any of its elements already
     * holds text. Each remaining field can resolve to zero or more specs, and each spec yields one
     * element. For example, two blank fields that resolve to one spec each give two elements.
     */
    private fun collectSignatureElements(signatureFile: Binder2): List<PageElement> {
        val pages = signatureFile.pages
        val elements = mutableListOf<PageElement>()
        for (page in pages) {
            if (page.hasCard()) {
                val formComposerView: PdfFormData? =
                    Gson().fromJson(page.card, PdfFormData::class.java)
                val dataList = formComposerView?.items?.pages?.get(0)?.fields
                val sortedDataList = sortFormFields(dataList)
                sortedDataList?.forEach { data ->
                    val value = data.value
                    if (value == null || value.hidden == true || hasFilledValue(value)) {
                        // Acts as continue: only the current field is skipped.
                        return@forEach
                    }
                    FormFieldResolver.resolve(data)?.forEach { spec ->
                        val element = PageElement()
                        element.pageId = page.id
                        element.svgTag = spec.svgTag
                        element.type = spec.type
                        // A fresh random id for each element, so repeated runs never reuse one.
                        element.clientUuid = UUID.randomUUID().toString()
                        elements.add(element)
                    }
                }
            }
        }
        return elements
    }


    /**
     * Fields with no value or no elements sort last, because false compares below true; two such
     * fields compare equal. Only when both fields have elements is compareFormFieldPosition
     * called, which is what keeps its non-null asserts and index 0 access valid.
     */
    private fun sortFormFields(dataList: List<PdfFormData.Field>?): List<PdfFormData.Field>? {
        return dataList?.sortedWith { data1, data2 ->
            val missing1 = data1.value?.elements.isNullOrEmpty()
            val missing2 = data2.value?.elements.isNullOrEmpty()
            if (missing1 || missing2) missing1.compareTo(missing2) else compareFormFieldPosition(data1, data2)
        }
    }

    /**
     * Orders two fields by their first element. Each element becomes a full-width band from top to
     * top+height. Equal tops or overlapping bands count as one row and are ordered by the order
     * value; otherwise the smaller top comes first. Example: top 10 with height 20 and top 25 with
     * height 5 overlap on 25..30, so order decides. Top 10 with height 10 and top 20 only touch,
     * and RectF.intersect needs strict overlap, so top decides and the result is -1.
     */
    private fun compareFormFieldPosition(data1: PdfFormData.Field, data2: PdfFormData.Field): Int {
        val rect1 = RectF(
            0f,
            data1.value!!.elements[0].top.toFloat(),
            100f,
            (data1.value!!.elements[0].top + data1.value!!.elements[0].height).toFloat()
        )
        val rect2 = RectF(
            0f,
            data2.value!!.elements[0].top.toFloat(),
            100f,
            (data2.value!!.elements[0].top + data2.value!!.elements[0].height).toFloat()
        )
        // RectF.intersect shrinks rect1 in place when it returns true; only the boolean is used
        // here.
        return if (data1.value!!.elements[0].top == data2.value!!.elements[0].top || rect1.intersect(
                rect2
            )
        ) {
            when {
                data1.value!!.elements[0].order > data2.value!!.elements[0].order -> 1
                data1.value!!.elements[0].order < data2.value!!.elements[0].order -> -1
                else -> 0
            }
        } else {
            if (data1.value!!.elements[0].top > data2.value!!.elements[0].top) {
                1
            } else {
                -1
            }
        }
    }

    /**
     * Returns true at the first element whose value is non-empty according to StringUtils.isEmpty.
     * A null fieldSpecific, or one without elements, gives false.
     */
    private fun hasFilledValue(fieldSpecific: PdfFormData.FieldSpecific?): Boolean {
        fieldSpecific?.elements?.forEach {
            if (!StringUtils.isEmpty(it.value)) {
                return true
            }
        }
        return false
    }

    /**
     * Decides whether to offer conversion. It returns false in edit mode, for a null file, or once
     * any signee already owns elements. Otherwise it returns true at the first page with a text,
     * multiline, choice, checkbox or radio field whose hidden flag is unset (null) and which holds
     * no filled value.
     */
    private fun hasUnfilledFormField(signatureFile: Binder2?): Boolean {
        if (arguments != null && requireArguments().getBoolean("e_sign_is_edit", false)) {
            return false
        }
        if (signatureFile == null) {
            return false
        }
        // Any signee with an element count above zero means fields were already assigned, so the
        // dialog is not offered again.
        if (signatureFile.orderedSignees.find { it.elementsCount > 0 } != null) {
            return false
        }
        for (page in signatureFile.pages) {
            val formComposerView: PdfFormData? =
                Gson().fromJson(page.card, PdfFormData::class.java)
            val dataList = formComposerView?.items?.pages?.get(0)?.fields
            val filledData = dataList?.find {
                (it.type == FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.typeName ||
                        it.type == FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.typeName ||
                        it.type == FormFieldType.FORM_FIELD_TYPE_CHOICE.typeName ||
                        it.type == FormFieldType.FORM_FIELD_TYPE_CHECKBOX.typeName ||
                        it.type == FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.typeName
                        ) && it.value?.hidden == null && !hasFilledValue(
                    it.value
                )
            }
            // Returns on the first matching page; later pages are not parsed.
            filledData?.let {
                return true
            }
        }
        return false
    }

    /**
     * Picks the signee's colour and initials, stores them on the signee and in Analytics, shows
     * the snackbar, then starts the two-step save. The signee's index in orderedSignees both
     * selects the adapter row and picks a colour.
     */
    private fun assignSignee(signature: Binder2, currentSignee: Submission) {
        var iconPosition = signature.orderedSignees.indexOf(currentSignee)
        pageAdapter.setSelectedPosition(iconPosition)
        // The colour list is read from resources only on the first call and kept afterwards.
        if (fieldNames == null) {
            fieldNames = AppContext.getContext().resources.getStringArray(R.array.signee_color_list)
        }
        // Wraps the index around the colour list. For example, with 5 colours, the signee at index
        // 7 gets colour 2.
        iconPosition %= fieldNames!!.size
        val sourceColor = fieldNames!![iconPosition]
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // entry in the colour array must be a valid colour string.
        val color = Color.parseColor(sourceColor)
        currentSignee.position = color
        currentSignee.note = DisplayNameUtils.getInitials(currentSignee.actor)
        Analytics.getInstance().setSignee(currentSignee)
        Analytics.getInstance().signeeColor = color
        val toastView = layoutInflater.inflate(R.layout.signature_element_snackbar_layout, null)
        ToastUtil.showCustom(contentLayout, 0, contentLayout.height, toastView)
        saveSigneeElements(signature, collectSignatureElements(signature), currentSignee)
    }

    /**
     * Moves elements to binderSignee in one updateSigneeElements call holding up to two entries.
     * The first entry is for the element's current signer and lists that signer's ids minus the
     * moved ones. The second is for the new signee and lists its ids plus the moved ones. The
     * moved ids are the uniqueIds of binderActionsView.signeeList when that list exists, otherwise
     * only signatureId. A null signee does nothing.
     */
    private fun reassignSignee(binderSignee: Submission?, signatureId: String?) {
        binderSignee?.let { binderSignee_ ->
            val currentSignature = SignatureElement()
            currentSignature.id = signatureId
            currentSignature.context = binderSignee_.context
            val signeeList: List<SignatureElement>? = binderActionsView.signeeList
            val last = mutableListOf<SigneeElements>()
            val clearSignee = SigneeElements()
            // With no current signer, the removal entry is left out and only the new signee's
            // entry is sent.
            currentSignature.signer?.let { signer ->
                if (signer.id.equals(binderSignee_.id)) {
                    // Returns from reassignSignee itself: choosing the current signer again sends
                    // no request.
                    return
                }
                clearSignee.signeeId = signer.id
                clearSignee.userId = signer.actor?.userId
                val elements = mutableListOf<String>()
                elements.addAll(signer.elements.map { it.id })
                signeeList?.let { backup ->
                    elements.removeAll(backup.map { it.uniqueId })
                } ?: run {
                    elements.remove(currentSignature.id)
                }
                clearSignee.elements = elements
                clearSignee.orderNumber = signer.orderNumber
                last.add(clearSignee)
            }

            val update = SigneeElements()
            update.signeeId = binderSignee_.id
            if (binderSignee_.actor?.userId != null) {
                update.userId = binderSignee_.actor?.userId
            }
            if (binderSignee_.actor?.teamId != null) {
                update.teamId = binderSignee_.actor?.teamId
            }
            val elements = mutableListOf<String>()
            elements.addAll(binderSignee_.elements.map { it.id })
            // Uses the same source as the removal above, so the ids taken from one signee are
            // exactly the ids given to the other.
            signeeList?.let { backup ->
                elements.addAll(backup.map { it.uniqueId })
            } ?: run {
                elements.add(currentSignature.id)
            }
            update.elements = elements
            update.orderNumber = binderSignee_.orderNumber
            last.add(update)

            val signature = signatureFile
            SignatureInteractorImpl().updateSigneeElements(
                signature,
                null,
                last,
                null,
                object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        // Success shows the saving state and redraws the pages; failure is only
                        // logged, with nothing shown to the user.
                        binderActionsView.showSaving()
                        pageAdapter.notifyDataSetChanged()
                        com.belrazo.util.Log.i("onSigneeChanged", "reassign success")
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        com.belrazo.util.Log.i("onSigneeChanged", "reassign Failed")
                    }
                })
        }

    }

    /**
     * Ignores results that are not RESULT_OK or carry no data. It branches on the returned extras:
     * the conversion type assigns the converted signee, a missing element_id applies a selection,
     * and anything else reassigns that element.
     */
    private fun handleSigneeResult(result: ActivityResult?) {
        if (result?.resultCode == Activity.RESULT_OK && result.data != null) {
            val data = result.data
            val parcelable: Parcelable? = if (data != null) {
                // API 33 added the typed getParcelableExtra; older versions use the deprecated
                // untyped call.
                if (Build.VERSION.SDK_INT >= 33) {
                    data.getParcelableExtra("BinderSigneeVO", Parcelable::class.java)
                } else {
                    data.getParcelableExtra<Parcelable>("BinderSigneeVO")
                }
            } else {
                null
            }
            // The nullable cast yields null when nothing is unwrapped, but a parcel of another
            // type throws ClassCastException.
            val binderSignee = (ParcelUtil.unwrap(parcelable) as BinderSigneeVO?)?.toBinderSignee()
            val selectElementId = data?.getStringExtra("element_id")
            val type = data?.getStringExtra("type")
            if (type == "type_pdf_convert_element") {
                assignConvertedSignee(binderSignee)
            } else if (StringUtils.isEmpty(selectElementId)) {
                var position =pageAdapter.getPosition(binderSignee)
                // An unknown signee position of -1 falls back to the first position.
                applySelection(binderSignee,if (position == -1) 0 else position)
                binderActionsView.refreshSignees()
                pageAdapter.notifyDataSetChanged()
            } else {
                reassignSignee(binderSignee, selectElementId)
            }
        }
    }

    /**
     * Cancel only closes the dialog. Convert launches with an empty element id, so
     * createSignatureIntent puts no element_id extra, and with no signee.
     */
    private fun showConfirmDialog(signatureFileVO: BinderFileVO) {
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.signature_confirm_convert_to_form_title)
            .setMessage(R.string.signature_confirm_convert_to_form_confirm)
            .setNegativeButton(R.string.signature_confirm_convert_to_form_cancel, null)
            .setPositiveButton(R.string.signature_confirm_convert_to_form_convert)
            { _, _ ->
                activityLauncher.launch(
                    createSignatureIntent(
                        signatureFileVO, "", null,
                        "type_pdf_convert_element", binderObject?.boardId
                    )
                )
            }.show()
    }

    /**
     * Uses the file carried by the returned signee, not this fragment's signatureFile.
     */
    private fun assignConvertedSignee(currentSignee: Submission?) {
        if (currentSignee == null) {
            return
        }
        val signature = currentSignee.signFile
        assignSignee(signature, currentSignee);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // API 33 added the typed getParcelable; older versions use the deprecated untyped call.
        val parcelable: Parcelable? = arguments?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderFileVO")
            }
        }
        // The non-null cast throws unless the arguments hold a wrapped BinderFileVO.
        val signatureFileVO = ParcelUtil.unwrap(parcelable)
                as BinderFileVO
        // Must run before initViews and hasUnfilledFormField, since both read signatureFile.
        signatureFile = signatureFileVO.toSignatureFile()
        initViews()
        if (hasUnfilledFormField(signatureFile)) {
            showConfirmDialog(signatureFileVO)
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when(v?.id){
            // Opens the signee picker for reassignment. The current signee is the signer of the
            // element selected in binderActionsView, or the signee stored in Analytics when no
            // element is selected.
            R.id.btn_reassign_signature -> {
                val signatureFileVO = BinderFileVO()
                signatureFileVO.copyFrom(signatureFile)
                val activeSigneeId = binderActionsView.selectedSigneeId
                var signee = if (activeSigneeId != null) {
                    // The signer is resolved from the element id together with the file's context.
                    SignatureElement().apply {
                        id = binderActionsView.selectedSigneeId
                        context = signatureFile.context
                    }.signer
                } else {
                    Analytics.getInstance().signee
                }
                activityLauncher.launch(
                    createSignatureIntent(
                        signatureFileVO,
                        activeSigneeId,
                        signee,
                        "type_reassign_signee",
                        binderObject?.boardId
                    )
                )
            }
        }
    }

    /**
     * Builds an intent that hosts SignatureFormFragment in MXStackActivity. The fragment arguments
     * go in a Bundle nested under primary_fragment_args.
     */
    private fun createSignatureIntent(
        signatureFileVO: BinderFileVO,
        selectElementId: String?,
        binderSignee: Submission?,
        type: String,
        originBinderId: String?
    ): Intent {
        return Intent(requireActivity(), MXStackActivity::class.java).apply {
            putExtra(
                "primary_fragment_clazz", SignatureFormFragment::class.java.name
            )
            val args = Bundle().apply {
                putParcelable(
                    "BinderFileVO",
                    ParcelUtil.wrap(signatureFileVO)
                )
                // element_id is added only when non-empty, so an empty id passed from the confirm
                // dialog leaves the key out.
                if (!StringUtils.isEmpty(selectElementId)) {
                    putString("element_id", selectElementId)
                }
                putString("type", type)
                // The signee is copied into a BinderSigneeVO and wrapped only when present.
                binderSignee?.let {
                    putParcelable(
                        "BinderSigneeVO",
                        ParcelUtil.wrap(
                            BinderSigneeVO().apply {
                                copyFrom(binderSignee)
                            })
                    )
                }
                // Put even when null, so the key is always present in the arguments.
                putString(
                    "original_binder_id",
                    originBinderId
                )
            }
            putExtra("primary_fragment_args", args)
        }
    }

}
