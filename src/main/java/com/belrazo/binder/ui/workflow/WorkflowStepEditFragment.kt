/*
 * Collects a workflow step's title and remarks from two text fields and lets the user go on to a
 * preview once the title is non-blank. The WorkflowStepViewModel comes from the activity, so the
 * preview fragment added on top gets the same instance. Any pending title or description stored
 * there fills the fields once and is then cleared. Every edit in either field reruns the non-blank
 * check that enables the toolbar's Next action. Submitting copies both fields into actionData
 * before the preview is pushed.
 */
package com.belrazo.binder.ui.workflow

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.R
import base.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.util.Log
import viewmodel.WorkflowStepViewModel

/**
 * The fragment is itself the TextWatcher of both fields, so an edit in either one reaches
 * onTextChanged.
 */
class WorkflowStepEditFragment : BaseFragment(), TextWatcher {
    private lateinit var viewModel: WorkflowStepViewModel
    private lateinit var tvLabel: TextView
    protected lateinit var ivTypeIcon: ImageView
    private var etDescription: TextInputEditText? = null
    private var etRemarks: TextInputEditText? = null
    private var nextMenuItem: MenuItem? = null

    private fun getTitleText(): String {
        return getString(R.string.jF)
    }

    @DrawableRes
    private fun getTypeIconResource(): Int {
        return R.drawable.Y2
    }

    /**
     * The preview is added rather than replacing this fragment, and a back-stack entry is
     * recorded, so back pops the preview and returns here with the fields still filled.
     */
    private fun navigateToReview() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container, WorkflowStepPreviewFragment.newInstance(), WorkflowStepPreviewFragment.tag)
            .addToBackStack(null)
            .commit()
    }

    fun syncViewModelFromInputs() {
        viewModel.actionData.title = etDescription?.text.toString()
        viewModel.actionData.description = etRemarks?.text.toString()
    }

    /**
     * Syncing has to come before navigation because the preview binds its title and subtitle from
     * actionData when it is shown.
     */
    fun submitAndClose() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard(requireContext(), etDescription)
        syncViewModelFromInputs()
        navigateToReview()
    }

    private fun initViewModel() {
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(WorkflowStepViewModel::class.java)
    }

    private fun setNextMenuEnabled(enabled: Boolean) {
        Log.d("EditWorkflowStepFragment", "updateNextMenu: enabled=$enabled")
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Only the title field counts: blank input such as "   " trims to empty and disables Next,
     * while " a " enables it. The remarks field may stay empty.
     */
    private fun refreshNextEnabled() {
        val description = etDescription?.text?.trim()
        if (TextUtils.isEmpty(description)) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears whatever the menu already holds, so only this fragment's actions show.
        menu.clear()
        inflater.inflate(R.menu.O, menu)
        nextMenuItem = menu.findItem(R.id.Rn)
        // A custom action view does not pass its clicks on to onOptionsItemSelected, so the click
        // listener calls submitAndClose itself.
        nextMenuItem?.let { item ->
            val actionView = ActionTextView(requireContext())
            actionView.setText(getString(R.string.Lj))
            actionView.setOnClickListener(View.OnClickListener { submitAndClose() })
            item.actionView = actionView
        }
        // Sets the starting enabled state, because text restored before the menu existed met a
        // null nextMenuItem.
        refreshNextEnabled()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutRes = R.layout.M1
        rootView = inflater.inflate(layoutRes, container, false)
        return rootView
    }

    /**
     * Detaches this fragment from both fields, so no text callback reaches refreshNextEnabled
     * after the view is gone.
     */
    override fun onDestroyView() {
        etDescription?.removeTextChangedListener(this)
        etRemarks?.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.Rn) {
            submitAndClose()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        initViewModel()
        tvLabel = view.findViewById(R.id.EB)
        tvLabel.setText(getTitleText())
        ivTypeIcon = view.findViewById(R.id.Kf)
        ivTypeIcon.setImageResource(getTypeIconResource())
        val tilDescription = view.findViewById<TextInputLayout>(R.id.Xy)
        tilDescription.hint = getString(R.string.ct) + "*"
        etDescription = view.findViewById(R.id.Xa)
        // The watcher is attached before the pending title is set, so setText fires onTextChanged
        // and the Next state follows the restored text.
        etDescription?.addTextChangedListener(this)
        if (!TextUtils.isEmpty(viewModel.pendingTitle)) {
            etDescription?.setText(viewModel.pendingTitle)
            // The pending value is cleared so it is applied only once.
            viewModel.pendingTitle = null
        }
        etRemarks = view.findViewById(R.id.Va)
        etRemarks?.setOnTouchListener(View.OnTouchListener { v, event ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
            false
        })
        etRemarks?.addTextChangedListener(this)
        if (!TextUtils.isEmpty(viewModel.pendingDescription)) {
            etRemarks?.setText(viewModel.pendingDescription)
            viewModel.pendingDescription = null
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        refreshNextEnabled()
    }

    override fun afterTextChanged(s: Editable?) {}
    companion object {
        fun newInstance(): Fragment {
            return WorkflowStepEditFragment()
        }
    }
}
