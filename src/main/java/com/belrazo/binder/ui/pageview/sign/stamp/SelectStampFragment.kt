/*
 * Shows the user's stamps from the activity-scoped StampViewModel and returns the chosen stamp's
 * path to the calling activity. A new stamp starts from the camera or the photo picker, goes
 * through a crop screen, and the cropped bitmap is turned upright and handed to the view model to
 * make its background transparent. When that succeeds, AddStampFragment is pushed on top. The
 * rotation field carries state from the capture or pick step to the crop result. The adapter's
 * selectedStamp decides whether Apply is enabled.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import permission.PermissionHelper
import core.AppContext
import app.event.BusEvent
import app.files.FileInfo
import app.model2.BaseObject
import app.model2.Stamp
import app.res.ColorRes
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.CameraIntents
import app.util2.ToastUtil
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import com.soundcloud.android.crop.Crop
import org.greenrobot.eventbus.EventBus
import java.io.File

class SelectStampFragment : BaseFragment() {

    /**
     * Taken from the activity's ViewModelStore, so every fragment of the same activity that asks
     * this way shares this instance and its LiveData.
     */
    private lateinit var viewModel: StampViewModel
    private val permissionRequester = PermissionHelper.from(this)
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: StampAdapter
    private lateinit var btnApply: MaterialButton

    /**
     * Degrees to turn the cropped bitmap by in onCropResult. A camera shot sets it, a gallery pick
     * resets it to 0, and on API N and up the crop result overwrites it.
     */
    private var rotation = 0

    /**
     * Result launchers must be registered before the fragment reaches STARTED, so they are created
     * as property initializers rather than when clicked.
     */
    private val cameraLauncher = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        onCameraResult(result)
    }

    private val pickImageLauncher = registerForActivityResult(PickVisualMedia()) {uri: Uri? ->
        onPickImageResult(uri)
    }

    private val cropLauncher = registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
        onCropResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[StampViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_select_stamp, container, false)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        btnApply = root.findViewById(ViewIds2.btn_apply)
        btnApply.setOnClickListener { onApplyClick(it) }

        recyclerView = root.findViewById(ViewIds2.rc_select_stamp)
        adapter = StampAdapter()
        recyclerView.adapter = adapter

        // A stamp load can end in three ways. Loading shows progress, Success refills the adapter,
        // and Error offers a dialog whose positive action retries loadStamps.
        viewModel.stampsState.observe(viewLifecycleOwner) { result ->
            if (result is Result.Loading) {
                showProgress()
            } else if (result is Result.Success) {
                hideProgress()
                // The adapter is filled from viewModel.stamps, not from the Result object.
                adapter.setStamps(viewModel.stamps)
            } else if (result is Result.Error) {
                hideProgress()
                AndroidUtils.showYesNoDialog(
                    requireActivity(),
                    result.code == 3000,
                    { _, _ -> viewModel.loadStamps() },
                    null
                )
            }
        }

        // On a failed delete, the retry action deletes again the stamp carried in the error
        // result, if it has one.
        viewModel.removeState.observe(viewLifecycleOwner) { result ->
            if (result is Result.Loading) {
                showProgress()
            } else if (result is Result.Success) {
                hideProgress()
            } else if (result is Result.Error) {
                hideProgress()
                AndroidUtils.showYesNoDialog(
                    requireActivity(),
                    result.code == 3000,
                    { _, _ -> result.stamp?.let { viewModel.removeStamp(it) } },
                    null
                )
            }
        }

        // Uses add, not replace, with a back-stack entry, so Back pops AddStampFragment and this
        // list shows again.
        viewModel.bgTransparentState.observe(viewLifecycleOwner) { result ->
            if (result is Result.Success) {
                parentFragmentManager.beginTransaction()
                    .add(ViewIds2.fragment_container, AddStampFragment.newInstance(), "add_new_stamp_tag")
                    .addToBackStack(null)
                    .commit()
            }
        }

        // Runs on every view creation, so coming back to a recreated view reloads the list.
        viewModel.loadStamps()
    }

    /**
     * Does nothing when no stamp is selected. The result intent carries only the stamp's
     * resourcePath under "extra_arg_stamp_path".
     */
    private fun onApplyClick(view: View) {
        adapter.selectedStamp?.let {
            val intent = Intent().apply {
                putExtra("extra_arg_stamp_path", it.resourcePath)
            }
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
    }

    /**
     * Reads the picture from a fixed name in the temp directory. If that file is missing, the
     * result is dropped without notice.
     */
    private fun onCameraResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // camera
            val cameraFile = File(AppContext.getTempDir(), "taken_picture.jpg")
            if (cameraFile.exists()) {
                // Saved now because the pre-N branch of onCropResult cannot read rotation from the
                // crop output.
                rotation = AndroidUtils.getImageRotation(cameraFile.absolutePath)
                val intent = CameraIntents.createCropIntent(activity, this, Uri.fromFile(File(cameraFile.absolutePath)))
                cropLauncher.launch(intent)
            }
        }
    }

    private fun onPickImageResult(uri: Uri?) {
        // The photo picker returns null when the user closes it without choosing.
        if (uri == null) return
        val fileInfo = FileInfo.fromUri(activity, uri)
        val name = fileInfo.name
        Log.d(TAG, "onActivityResult(), pick \"{}\"", name)
        // The check is a case-insensitive suffix match on the display name, so a null name or any
        // other extension is rejected with a toast.
        if (name != null && (name.endsWith("jpg", ignoreCase = true) || name.endsWith("jpeg", ignoreCase = true) || name.endsWith("png", ignoreCase = true))) {
            // Clears any rotation left from an earlier camera shot, so a picked image is not
            // turned on pre-N devices.
            rotation = 0
            val intent = CameraIntents.createCropIntent(activity, this, fileInfo.uri)
            cropLauncher.launch(intent)
        } else {
            ToastUtil.show(requireActivity().window.decorView, StringRes.unsupported_image_format, -1)
        }
    }

    private fun onCropResult(result: ActivityResult) {
        // Posted on every crop result, including a cancelled crop, before the result code is
        // checked.
        EventBus.getDefault().post(BusEvent(this, 213))

        if (result.resultCode == Activity.RESULT_OK) {
            try {
                // On API levels below N, the rotation stored in the field is kept. After a camera
                // shot that is the capture's rotation; for a gallery pick it is 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    rotation = AndroidUtils.getImageRotationFromUri(context, Crop.getOutput(result.data))
                }

                // Decodes the full cropped image. Any failure here or in rotation is only printed,
                // and then no transparency request is made.
                var bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, Crop.getOutput(result.data))
                if (rotation != 0) {
                    bitmap = AndroidUtils.rotateBitmap(rotation, bitmap)
                }

                viewModel.makeBgTransparent(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Row 0 is always the "add" item and the stamps follow it shifted by one. An empty list
     * therefore still shows one row.
     */
    inner class StampAdapter : RecyclerView.Adapter<StampAdapter.StampViewHolder>() {

        /**
         * The adapter's own copy, replaced as a whole by setStamps.
         */
        private val stamps: MutableList<Stamp> = mutableListOf()
        /**
         * Compared with == in bind and by id in setStamps. Apply stays disabled while it is null.
         */
        var selectedStamp: Stamp? = null

        /**
         * Serves both row layouts. The "add" row only uses itemView and selectButton.
         */
        inner class StampViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            // Views are absent in the "add" item layout, so each one may be null
            private val thumbnail: AppCompatImageView? = itemView.findViewById(ViewIds2.iv_stamp)
            private val titleView: AppCompatTextView? = itemView.findViewById(ViewIds2.tv_stamp_name)
            private val moreButton: MaterialButton? = itemView.findViewById(ViewIds2.btn_more)
            private val radioButton: RadioButton? = itemView.findViewById(ViewIds2.rb_stamp)
            private val cardView: MaterialCardView? = itemView.findViewById(ViewIds2.card_stamp)
            val selectButton: MaterialButton? = itemView.findViewById(ViewIds2.btn_add_stamp)
            /**
             * The last stamp bound here. An async image callback checks it to spot a holder that
             * has been reused for another stamp.
             */
            private var boundStamp: Stamp? = null

            private fun onSelectClick(view: View, stamp: Stamp) {
                showStampMenu(view, stamp)
            }

            /**
             * The old selection's position is not tracked, so the whole list is redrawn to clear
             * its radio button and stroke.
             */
            private fun onItemClick(stamp: Stamp) {
                selectedStamp = stamp
                notifyDataSetChanged()
                updateApplyButton()
            }

            fun bind(stamp: Stamp) {
                boundStamp = stamp
                if (thumbnail != null) {
                    thumbnail.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    val path = stamp.resourcePath
                    // A stored path loads at once. Without one, the stamp's property is fetched
                    // first and the image loads in the callback.
                    if (!path.isNullOrEmpty()) {
                        if (isAdded && !isRemoving) {
                            // Glide.with(fragment) ties the request to the fragment's lifecycle.
                            // The isAdded guard skips the load while the fragment is detached or
                            // being removed.
                            Glide.with(this@SelectStampFragment).load(path).into(thumbnail)
                        }
                    } else {
                        stamp.retrieveProperty(object : BaseObject.Callback {
                            override fun onSuccess(requestId: String, id: String) {
                                val imagePath = stamp.resourcePath
                                imagePath?.let {
                                    // The property callback can arrive after the fragment has
                                    // left or the holder was rebound, so both are checked again
                                    // before loading.
                                    if (isAdded && !isRemoving && boundStamp === stamp) {
                                        Glide.with(this@SelectStampFragment).load(it).into(thumbnail)
                                    }
                                }
                            }

                            override fun onProgress(requestId: String, id: Long, progress: Long) {

                            }

                            override fun onError(requestId: String, code: Int, message: String) {
                                Log.e(TAG, "Download resource failed: $message")
                            }
                        })
                    }
                }

                titleView?.text = stamp.resourceName

                moreButton?.setOnClickListener {
                    onSelectClick(it, stamp)
                }

                // With Stamp equality, a stamp counts as selected only if it equals the stored
                // selection.
                val isItemSelected = stamp == selectedStamp
                radioButton?.isChecked = isItemSelected

                if (isItemSelected) {
                    cardView?.strokeColor = MaterialColors.getColor(itemView, ColorRes.stamp_selected_stroke)
                } else {
                    cardView?.strokeColor = MaterialColors.getColor(itemView, ColorRes.stamp_default_stroke)
                }

                itemView.setOnClickListener {
                    onItemClick(stamp)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Type 0 picks item_add_stamp in onCreateViewHolder, and type 1 picks item_stamp.
            return if (position == 0) 0 else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampViewHolder {
            val view = if (viewType == 0) {
                LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.item_add_stamp, parent, false)
            } else {
                LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.item_stamp, parent, false)
            }
            return StampViewHolder(view)
        }

        override fun onBindViewHolder(holder: StampViewHolder, position: Int) {
            // The "add" row is never bound to a stamp, so its holder keeps an unset boundStamp.
            if (position == 0) {
                holder.itemView.setOnClickListener {
                    onAddItemClick(holder, it)
                }
            } else {
                // Minus one skips the "add" row. For example, position 3 shows stamps[2].
                holder.bind(stamps[position - 1])
            }
        }

        override fun getItemCount(): Int = stamps.size + 1

        private fun onAddItemClick(holder: StampViewHolder, view: View) {
            // The cap counts viewModel.stamps, not the adapter copy. With 5 or more, the limit
            // dialog shows instead of the menu.
            if (viewModel.stamps.size >= 5) {
                showStampLimitDialog()
            } else {
                // The "add" layout must contain btn_add_stamp, or this throws a
                // NullPointerException.
                showAddMenu(holder.selectButton!!)
            }
        }

        private fun showAddMenu(view: View) {
            val popupMenu = PopupMenu(requireContext(), view)
            popupMenu.setOnMenuItemClickListener { item ->
                onAddMenuItemSelected(item)
            }
            popupMenu.inflate(MenuRes.menu_add_stamp)
            popupMenu.gravity = Gravity.CENTER
            popupMenu.show()
        }

        /**
         * Returns true for every item, so the popup treats any click as handled, including unknown
         * ids.
         */
        private fun onAddMenuItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                ViewIds2.menu_take_photo -> {
                    takePhoto()
                }
                ViewIds2.menu_choose_photo -> {
                    pickFromGallery()
                }
            }

            return true
        }

        fun setStamps(stamps: List<Stamp>) {
            this.stamps.clear()
            this.stamps.addAll(stamps)

            // Keeps the selection if a stamp with the same id is still listed. For example, if the
            // selected stamp was just deleted, no id matches, the selection becomes null and Apply
            // is disabled.
            val hasItem = this.stamps.any { it.id == selectedStamp?.id }
            if (hasItem) {
                notifyDataSetChanged()
                updateApplyButton()
            } else {
                // The old Stamp object is kept as the selection, not the matching instance from
                // the new list.
                adapter.selectedStamp = null
                notifyDataSetChanged()
                updateApplyButton()
            }
        }

        private fun showStampMenu(view: View, stamp: Stamp) {
            val popupMenu = PopupMenu(requireContext(), view)
            popupMenu.setOnMenuItemClickListener { item ->
                onStampMenuItemSelected(stamp, item)
            }
            popupMenu.inflate(MenuRes.menu_stamp_item)
            popupMenu.show()
        }

        /**
         * Only delete is handled. Its progress and errors come back through removeState.
         */
        private fun onStampMenuItemSelected(stamp: Stamp, item: MenuItem): Boolean {
            when (item.itemId) {
                ViewIds2.menu_delete -> {
                    viewModel.removeStamp(stamp)
                }
            }

            return true
        }
    }

    /**
     * 20170 is the request code passed to PermissionHelper. The capture starts in
     * onCameraPermissionResult.
     */
    private fun takePhoto() {
        Log.d(TAG, "clickOnTakePhoto()")
        activity?.let {
            permissionRequester.request(it, 20170) { onCameraPermissionResult(it) }
        }
    }

    /**
     * The code argument is not read here. If no app can take photos, this is only logged, with no
     * message to the user.
     */
    private fun onCameraPermissionResult(code: Int) {
        val intent = CameraIntents.createPhotoCaptureIntent()
        try {
            cameraLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "takePhoto: no app takes photos")
        }
    }

    private fun pickFromGallery() {
        // Unlike takePhoto, this throws IllegalStateException if the fragment has no activity.
        permissionRequester.request(requireActivity(), 20151) { onGalleryPermissionResult(it) }
    }

    private fun onGalleryPermissionResult(code: Int) {
        // ImageOnly limits the picker to images. Supported formats are still checked by name in
        // onPickImageResult.
        val request = PickVisualMediaRequest(PickVisualMedia.ImageOnly)
        pickImageLauncher.launch(request)
    }

    /**
     * Called after every selection change, so Apply matches the selection whenever the list is
     * redrawn.
     */
    private fun updateApplyButton() {
        btnApply.isEnabled = adapter.selectedStamp != null
    }

    private fun showStampLimitDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.stamp_limit_title)
            .setMessage(getString(StringRes.stamp_limit_message, 5))
            .setNegativeButton(StringRes.ok, null)
            .show()
    }

    companion object {
        private const val TAG = "SelectStampFragment"

        /**
         * Returns a fragment with an empty argument Bundle. No keys are read from it.
         */
        fun newInstance(): SelectStampFragment {
            val args = Bundle()
            val fragment = SelectStampFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
