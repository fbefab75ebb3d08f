/*
 * Edits a folder name taken from the arguments and returns it under the result key
 * set_custom_folder_name, then goes back. onViewCreated fills the field and adds a watcher that
 * turns the Save action view on or off. onCreateOptionsMenu builds that action view, whose click
 * runs onSaveClick. onSaveClick trims the text, strips slashes and backslashes, posts the result
 * and leaves the screen.
 */
package com.belrazo.binder.ui.action

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import base.BaseFragment
import com.belrazo.binder.ui.widget.ActionTextView
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2

class FolderNameFragment : BaseFragment() {
    private lateinit var nameView: EditText

    private lateinit var initialName: String

    private var saveItem: MenuItem? = null

    companion object Factory {
        fun newInstance(name: String): FolderNameFragment {
            return FolderNameFragment().apply {
                arguments = bundleOf("name" to name)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        // The item uses group 2024 and id 618. Its click goes through the action view's listener
        // to onSaveClick.
        menu.add(2024, 618, 0, StringRes.Save).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contentDescription = getString(StringRes.Save)
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // The enabled state below reads nameView, so the menu must be built after
            // onViewCreated has set it. This first check tests only for empty text and ignores the
            // initial name.
            actionView = ActionTextView(requireContext()).apply {
                text = getString(StringRes.Save)
                setOnClickListener(::onSaveClick)

                // save menu item is enabled when folder name is not empty.
                isEnabled = nameView.text.isNotEmpty()
            }
            saveItem = this
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_folder_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onCreateOptionsMenu reads nameView, which is assigned a few lines below in this method.
        setHasOptionsMenu(true)

        // A missing name argument becomes an empty string, so Save starts disabled.
        initialName = arguments?.getString("name") ?: ""
        nameView = view.findViewById(ViewIds2.et_folder_name)
        nameView.setText(initialName)
        nameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                // no op...
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // no op...
            }

            override fun afterTextChanged(p: Editable?) {
                val name = p.toString().trim()

                // save menu item is enabled when folder name is not empty and doesn't equal the initial name.
                saveItem?.actionView?.apply {
                    // The text is trimmed before the comparison, so with an initial name Docs,
                    // typing " Docs " keeps Save disabled.
                    isEnabled = (name.isNotEmpty() && name != initialName)
                }
            }
        })
    }

    private fun onSaveClick(v: View) {
        val value = nameView.text.toString().trim()
        // Removes every slash and backslash, so a/b\c becomes abc. A name made only of such
        // characters ends up empty, and nothing is posted.
        val name = value.replace("[/\\\\]".toRegex(), "")
        if (name.isEmpty()) return
        setFragmentResult("set_custom_folder_name", bundleOf("name" to name))
        // Leaves the screen only after the result has been set.
        requireActivity().onBackPressed()
    }
}
