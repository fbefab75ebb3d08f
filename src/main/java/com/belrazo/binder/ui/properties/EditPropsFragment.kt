/*
 * Shows an editable list of properties held in a PropsViewModel shared through the activity, with
 * one view per property and a Save action in the app bar. Saving first makes each view commit its
 * value, then either leaves at once when the view model reports it is already saved, or calls save
 * and lets the saveState observer react. The observer shows progress in the Save item, navigates
 * up with a toast on success, and on failure restores the menu and shows a retry or OK dialog.
 * Because the view model outlives this view, onDestroyView resets saveState so a later view does
 * not react to an old result.
 */
package com.belrazo.binder.ui.properties

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.core.view.children
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import base.BaseFragment
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import resource.Resource
import app.util2.ToastUtil
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.util.Log

class EditPropsFragment : BaseFragment() {
    private lateinit var viewModel: PropsViewModel
    private lateinit var menuHost: MenuHost
    private lateinit var saveMenuItem: MenuItem
    private lateinit var propListContainer: LinearLayout

    /**
     * Values are committed before isSaved is checked. If it is already saved, the back stack is
     * popped and an empty "editing_props" result is sent; otherwise save drives saveState through
     * the observer below.
     */
    private fun performSave() {
        Log.d("EditPropsFragment", "performSave: ")
        // Let each editable view commit its value
        propListContainer.children.forEach {
            if (it is EditablePropView) {
                it.commitValue()
            }
        }

        if (viewModel.isSaved()) {
            parentFragmentManager.popBackStack()
            setFragmentResult("editing_props", bundleOf())
        } else {
            viewModel.save()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_edit_props, container, false).also {
            rootView = it
        }
    }

    override fun onDestroyView() {
        // Reset before super so a new observer on the same activity-scoped view model gets IDLE,
        // which only reaches the log branch, instead of replaying COMPLETED or FAILED.
        viewModel.saveState.value = Resource(Resource.ResourceStatus.IDLE)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so props and saveState are shared with other fragments of that
        // activity.
        viewModel = ViewModelProvider(requireActivity())[PropsViewModel::class.java]
        viewModel.saveState.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    // Swaps the Save text for a progress layout; the FAILED branch rebuilds the
                    // menu to bring Save back.
                    saveMenuItem.setActionView(LayoutRes.menu_item_progress)
                }
                Resource.ResourceStatus.COMPLETED -> {
                    findNavController().navigateUp()
                    // The toast is attached to the activity's content view, so it can show while
                    // this fragment navigates away.
                    ToastUtil.show(
                        requireActivity().findViewById(android.R.id.content),
                        StringRes.props_saved,
                        0
                    )
                }
                Resource.ResourceStatus.FAILED -> {
                    // Rebuilds the menu through onCreateMenu, which puts a fresh Save action view
                    // back in place of the progress view.
                    menuHost.invalidateMenu()
                    // Only code 3000 offers a yes/no dialog whose positive choice runs performSave
                    // again; any other failure gets a plain OK alert.
                    if (it.code == 3000) {
                        AndroidUtils.showYesNoDialog(
                            requireActivity(),
                            true,
                            { dialog, _ ->
                                performSave()
                            },
                            null
                        )
                    } else {
                        AndroidUtils.showDefaultOkAlert(requireContext())
                    }
                }
                else -> Log.d("EditPropsFragment", "onViewCreated: invalid state!")
            }
        }

        if (!viewModel.isSaved()) {
            // With no top-level destinations and a fallback returning false, the action bar shows
            // Up for this destination.
            val request = AppBarConfiguration.Builder(emptySet<Int>())
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
            NavigationUI.setupActionBarWithNavController(
                requireActivity() as AppCompatActivity,
                findNavController(),
                request
            )
        }
        menuHost = requireActivity() as MenuHost
        // Tied to the view lifecycle at RESUMED, so the provider is added on resume and removed as
        // the view goes away, and never outlives the view.
        menuHost.addMenuProvider(object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    if (viewModel.isSaved()) {
                        // When already saved, existing items are cleared first so only this
                        // fragment's menu shows.
                        menu.clear()
                    }
                    menuInflater.inflate(MenuRes.menu_edit_props, menu)
                    // Kept in a field because the saveState observer swaps this item's action view
                    // while a save is running.
                    saveMenuItem = menu.findItem(ViewIds2.menu_item_next)
                    val actionView =
                        ActionTextView(requireContext()).apply {
                            setText(getString(StringRes.Save))
                            setOnClickListener {
                                performSave()
                            }
                        }
                    // A custom action view replaces the item's default rendering, so taps reach
                    // performSave through its own listener.
                    saveMenuItem.actionView = actionView
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    // Clicks go through the action view's listener, and every item selection
                    // except Up is reported as handled.
                    return menuItem.itemId != android.R.id.home
                }
            }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        // Must be assigned before performSave runs, since saving walks its children.
        propListContainer = view.findViewById(ViewIds2.prop_list_container)
        // Views are added in props order; type 10 gets a PropFieldView, type 20 a PropTextView,
        // and any other type is logged and gets no view.
        viewModel.props.forEach {
            when (it.type) {
                10 -> {
                    PropFieldView(requireContext()).apply {
                        bind(it)
                    }.also {
                        propListContainer.addView(it)
                    }
                }
                20 -> {
                    PropTextView(requireContext()).apply {
                        bind(it)
                    }.also {
                        propListContainer.addView(it)
                    }
                }
                else -> Log.d("EditPropsFragment", "onViewCreated: invalid type!")
            }
        }
    }

}
