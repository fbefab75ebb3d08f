/*
 * Hosts the co-browse screen: a toolbar with pen, arrow, eraser and tabs buttons and a
 * controller-name area placed around a content view that the presenter supplies. The presenter is
 * created and registered in onCreate, attached at the end of onViewCreated, detached in
 * onDestroyView and released in onDestroy. Tool clicks send tool numbers to the presenter, and the
 * presenter calls back showMeetType, showController and showWaitingNotice to update the UI. The
 * shared selectedButton field tracks which tool button is highlighted, and selectControl keeps
 * that to at most one.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.common.LoadingDialog
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.FragmentNavigator
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.color.MaterialColors
import helper.ResourceHelper
import app.model2.SessionRoster
import base.BaseFragment
import app.res.ColorRes
import app.res.ColorRes2
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.DisplayNameUtils
import app.util2.ToastUtil

class CoBrowseFragment : BaseFragment(), MeetPresenter {
    /**
     * Holds the presenter's content view. It is emptied in onDestroyView so the same view can be
     * added again on the next onViewCreated, since a View with a parent cannot be added to
     * another.
     */
    private lateinit var mContainer: CoordinatorLayout

    //Tool bar
    private lateinit var mPenButton: ImageView
    /**
     * Button tags stay with the fields as declared; the eraser is never highlighted by its own
     * click, only through showMeetType(3).
     */
    private lateinit var mArrowButton: ImageView
    private lateinit var mEraserButton: ImageView
    /**
     * Enabled only while the local user is the controller (see showController).
     */
    private lateinit var mTabsButton: ImageView

    //Presenter
    private lateinit var mPresenterPresenterGroup: View
    /**
     * The presenter group (with dropdown) shows when isSessionActive is true, and the viewer group
     * shows otherwise; both name views always get the same text.
     */
    private lateinit var mPresenterPresenterName: TextView
    private lateinit var mPresenterDropDownImageView: ImageView

    //Viewer
    private lateinit var mViewerPresenterGroup: View
    private lateinit var mViewerPresenterName: TextView

    /**
     * The highlighted tool button, or null when none is. Only pen, arrow or eraser are ever stored
     * here.
     */
    private var selectedButton: ImageView? = null
    /**
     * Built in onCreate, so it can only be used from onCreate onward.
     */
    private lateinit var mPresenter: MeetView2

    companion object {
        /**
         * Swaps icon and background tints. A LightingColorFilter with multiply 0xFF000000 zeroes
         * every RGB channel and then adds the given colour, so each opaque pixel becomes exactly
         * that colour. When selected, the icon takes the background colour and the background
         * takes the icon colour.
         */
        private fun setSelected(imageView: ImageView, selected: Boolean) {
            val selectedFg: ColorFilter = LightingColorFilter(
                0xFF000000.toInt(),
                MaterialColors.getColor(imageView, ColorRes.toolIconColor)
            )
            val defaultFg: ColorFilter = LightingColorFilter(
                0xFF000000.toInt(),
                MaterialColors.getColor(imageView, ColorRes.toolBackgroundColor)
            )
            if (selected) {
                setColorFilters(imageView, defaultFg, selectedFg)
            } else {
                setColorFilters(imageView, selectedFg, defaultFg)
            }
        }

        private fun setColorFilters(
            imageView: ImageView,
            foregroundColorFilter: ColorFilter, backgroundColorFilter: ColorFilter
        ) {
            imageView.colorFilter = foregroundColorFilter
            // The button must have a background drawable, because it is dereferenced here without
            // a check.
            imageView.background.colorFilter = backgroundColorFilter
        }
    }

    //Calculates the visible top of the screen
    private val visibleTop: Int
        get() {
            // Top of the window's visible display frame (for example the status bar height), read
            // fresh on each access and used as the container's top margin.
            val displayRect = Rect()
            requireActivity().window.decorView.getWindowVisibleDisplayFrame(displayRect)
            return displayRect.top
        }

    /**
     * Toggles the selection of a tool button; at most one button is selected at a time.
     *
     * @param button The button that would like to be selected/deselected
     */
    private fun selectControl(button: ImageView) {
        // Tapping the highlighted button clears the selection. Tapping any other button first
        // un-highlights the previous one. Example: with the pen selected, tapping the arrow
        // deselects the pen and selects the arrow.
        if (selectedButton === button) {
            setSelected(button, selected = false)
            selectedButton = null
        } else {
            if (selectedButton != null) {
                setSelected(selectedButton!!, selected = false)
            }
            setSelected(button, selected = true)
            selectedButton = button
        }
    }

    /**
     * Shows the confirmation dialog for erasing all annotations
     */
    private fun showEraseAllDialog() {
        // Quietly does nothing when the fragment is not attached to an activity.
        val act = activity ?: return
        val dialogBuilder = LoadingDialog.Builder(act)
        dialogBuilder.setTitle(StringRes.erase_all_title)
            .setMessage(StringRes.erase_all_message)
            .setPositiveButton(StringRes.erase, this, ResourceHelper.getColor(ColorRes2.erase_button_color))
            .setNegativeButton(StringRes.cancel, this)
        // The tag must match the check in onPositiveButtonClick, which is how the confirm is
        // routed to setTool(3).
        super.showDialog(dialogBuilder.create(), "erase_all_dialog")
    }

    /**
     * Show current attendee roster as popup menu
     */
    private fun showPresenterMenu() {
        val popupMenu = PopupMenu(
            requireContext(), mPresenterPresenterGroup
        )
        val menu = popupMenu.menu
        // Read once because the getter rebuilds and re-sorts the list each time. The click handler
        // then indexes this same snapshot.
        val rosterList = mPresenter.rosterList
        val controller = mPresenter.controller
        // Each item id is its index i, so rosterList[item.itemId] in the click handler maps back
        // to the right roster.
        for (i in rosterList.indices) {
            val roster = rosterList[i]
            val isSelf = roster.isMyself
            var option: String = DisplayNameUtils.getActorFullName(roster)
            // The self entry is wrapped in a format string, and the current controller gets a "✓ "
            // prefix. Both can apply to one entry.
            if (isSelf) option = this.getString(StringRes.self_roster_name_format, option)
            if (roster.rosterId == controller.rosterId) option = "✓ $option"
            menu.add(0, i, 0, option)
        }
        popupMenu.setOnMenuItemClickListener { item -> mPresenter.setController(rosterList[item.itemId]); true }
        // Undoes the 180° rotation applied when the group is clicked.
        popupMenu.setOnDismissListener { mPresenterDropDownImageView.setRotation(0.0f) }
        popupMenu.show()
    }

    override fun showWaitingNotice() {
        val bundle = Bundle()
        // Opens the same tabs fragment as the tabs button, but with open_url set to true.
        bundle.putBoolean("open_url", true)
        FragmentNavigator.startFragment(
            activity,
            MXStackActivity::class.java,
            CoBrowseTabsFragment::class.java.name,
            bundle
        )
    }

    /**
     * Maps 1, 2 and 3 to the pen, arrow and eraser buttons; any other number maps to null. If the
     * target is already the selection, nothing changes. Otherwise a null target toggles off the
     * current button. Example: type 0 with the pen selected deselects the pen. Type 0 with nothing
     * selected hits the early return (null === null), so selectedButton!! is never null here.
     */
    override fun showMeetType(type: Int) {
        var view: ImageView? = null
        when (type) {
            1 -> view = mPenButton
            2 -> view = mArrowButton
            3 -> view = mEraserButton
        }
        if (selectedButton === view) {
            return
        }
        if (view == null) {
            selectControl(selectedButton!!)
        } else {
            selectControl(view)
        }
    }

    /**
     * Only the erase-all dialog is handled here. Its confirm sends tool 3 to the provider.
     */
    override fun onPositiveButtonClick(dialog: LoadingDialog) {
        super.onPositiveButtonClick(dialog)
        if ("erase_all_dialog" == dialog.tag) {
            mPresenter.setTool(3)
        }
    }

    /**
     * showTips is false on the initial attach and true when the provider reports a controller
     * change, so a snackbar appears only for real changes.
     */
    override fun showController(controller: SessionRoster, showTips: Boolean) {
        val isSelf: Boolean = controller.isMyself
        if (isSelf) {
            mTabsButton.isEnabled = true
            val name = StringRes.self_controller_name
            mPresenterPresenterName.setText(name)
            mViewerPresenterName.setText(name)
            if (showTips) {
                ToastUtil.showSnackbar(mContainer, StringRes.self_controller_tip, Snackbar.LENGTH_SHORT)
            }
        } else {
            mTabsButton.isEnabled = false
            val name: String = DisplayNameUtils.getActorFullName(
                controller
            )
            mViewerPresenterName.setText(name)
            mPresenterPresenterName.setText(name)
            if (showTips) {
                ToastUtil.showSnackbarText(
                    mContainer,
                    this.getString(StringRes.controller_changed_tip, name),
                    Snackbar.LENGTH_SHORT
                )
            }
        }
        // Decides which name group is visible: the presenter group with dropdown or the viewer
        // group.
        if (mPresenter.isSessionActive) {
            mPresenterPresenterGroup.visibility = View.VISIBLE
            mViewerPresenterGroup.visibility = View.GONE
        } else {
            mPresenterPresenterGroup.visibility = View.GONE
            mViewerPresenterGroup.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here spans the fragment's whole life, ending with release in onDestroy,
        // while attach and detach follow the view's life.
        mPresenter =
            CoBrowsePresenter(MeetManager.getInst().coBrowseProvider)
        mPresenter.register(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            LayoutRes.fragment_cobrowse, container, false
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Takes out the content view first; detach then clears the presenter's view reference and
        // provider listener, so no callbacks reach destroyed views.
        mContainer.removeAllViews()
        mPresenter.detach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val contentRoot: ViewGroup = view.findViewById(ViewIds2.cobrowse_root)
        contentRoot.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(requireContext()))

        mContainer = view.findViewById(ViewIds2.cobrowse_content_group)
        mPenButton = view.findViewById(ViewIds2.cobrowse_ctrl_pen)
        mArrowButton = view.findViewById(ViewIds2.cobrowse_ctrl_arrow)
        mEraserButton = view.findViewById(ViewIds2.cobrowse_ctrl_eraser)
        mTabsButton = view.findViewById(ViewIds2.cobrowse_ctrl_tabs)

        mPresenterPresenterGroup = view.findViewById(ViewIds2.cobrowse_presenter_presenter_group)
        mPresenterPresenterName = view.findViewById(ViewIds2.cobrowse_presenter_presenter_name)
        mPresenterDropDownImageView = view.findViewById(ViewIds2.cobrowse_presenter_dropdown)

        mViewerPresenterGroup = view.findViewById(ViewIds2.cobrowse_viewer_presenter_group)
        mViewerPresenterName = view.findViewById(ViewIds2.cobrowse_viewer_presenter_name)

        // The content view comes from the provider, not from this layout.
        val contentView: View = mPresenter.getView()
        val context: Context? = contentView.context
        // If the view's context is a MutableContextWrapper, it is re-based onto the current
        // activity so the view resolves against the hosting activity.
        if (context is MutableContextWrapper) {
            if (activity != null) {
                context.setBaseContext(activity)
            }
        }
        mContainer.removeAllViews()
        // -1 is MATCH_PARENT for both width and height.
        val lp = CoordinatorLayout.LayoutParams(-1, -1)
        mContainer.addView(contentView, lp)
        //Calculate the visible top of the screen and set it as top margin
        val marginLayoutParams = mContainer.getLayoutParams() as ConstraintLayout.LayoutParams
        marginLayoutParams.topMargin = visibleTop
        mContainer.setLayoutParams(marginLayoutParams)

        // Applies the unselected tints before any click or showMeetType.
        setSelected(mPenButton, false)
        // The tool number is computed before selectControl changes selectedButton, so the order
        // matters. Example: with the pen selected, a tap sends 0 and then deselects the pen; with
        // it unselected, a tap sends 1 and then selects it.
        mPenButton.setOnClickListener { v: View? ->
            mPresenter.setTool(
                if (selectedButton === mPenButton) 0 else 1
            )
            selectControl(mPenButton)
        }
        setSelected(mArrowButton, false)
        mArrowButton.setOnClickListener { v: View? ->
            mPresenter.setTool(
                if (selectedButton === mArrowButton) 0 else 2
            )
            selectControl(mArrowButton)
        }

        setSelected(mEraserButton, false)
        // The eraser click only asks for confirmation and does not change the selection.
        mEraserButton.setOnClickListener {
            showEraseAllDialog()
        }

        mTabsButton.setOnClickListener {
            FragmentNavigator.startFragment(
                activity,
                MXStackActivity::class.java,
                CoBrowseTabsFragment::class.java.name,
                null
            )
        }

        mPresenterPresenterGroup.setOnClickListener { v: View? ->
            showPresenterMenu()
            mPresenterDropDownImageView.setRotation(180f)
        }
        // Runs last because attach immediately calls showController, which touches the lateinit
        // views bound above.
        mPresenter.attach(this)
    }
}
