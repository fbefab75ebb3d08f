/*
 * Drives a meeting-type row inside a given root view and lets the user change the type through a
 * dialog that lists only the services the active group allows. The constructor looks up the row's
 * views, applies the enabled flag to all four, shows the label for the current type and wires a
 * click on the row to showTypePicker. Picking an entry dismisses the dialog, stores the chosen
 * type key, notifies the listener if one is set and refreshes the label. The list adapter is built
 * on the first opening and kept for later ones.
 */
package agenda

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.members.SingleChoiceAdapter
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.workspace.MepCoreManager
import dialog.AlertDialogBuilder

class MeetingTypeSelector(
    private val context: Context,
    private val rootView: View,
    private var meetingType: String,
    private var enabled: Boolean,
    private var listener: MeetingTypeListener?
) {
    /**
     * Built on the first picker opening and reused afterwards; only its selection listener is
     * replaced each time the picker opens.
     */
    private var typeAdapter: SingleChoiceAdapter? = null

    private val meetingTypeText = rootView.findViewById<TextView>(ViewIds2.tv_meet_type)

    interface MeetingTypeListener {
        fun onMeetingTypeChanged(meetingType: String)
    }

    init {
        val meetingTypeCell =
            rootView.findViewById<View>(ViewIds2.layout_meet_type)
        val meetingTypeIcon =
            rootView.findViewById<AppCompatImageView>(ViewIds2.iv_meet_type)
        val meetingTypeArrow =
            rootView.findViewById<TextView>(ViewIds2.meet_type_text)

        meetingTypeCell.isEnabled = enabled
        meetingTypeIcon.isEnabled = enabled
        meetingTypeArrow.isEnabled = enabled
        meetingTypeText.isEnabled = enabled

        updateTypeText()

        meetingTypeCell.setOnClickListener { showTypePicker() }
    }

    /**
     * Maps the stored type key to its label; any key other than the three known ones shows the
     * same label as SERVICE_DEFAULT.
     */
    private fun updateTypeText() {
        when (this.meetingType) {
            "SERVICE_DEFAULT" -> {
                meetingTypeText.text = context.getString(StringRes.Default_Meeting)
            }

            "SERVICE_ZOOM" -> {
                meetingTypeText.text = context.getString(StringRes.Zoom_Meeting)
            }

            "SERVICE_OFFLINE" -> {
                meetingTypeText.text = context.getString(StringRes.Offline)
            }

            else -> {
                meetingTypeText.text = context.getString(StringRes.Default_Meeting)
            }
        }
    }

    /**
     * Builds three parallel lists (type keys, labels and icons) in a fixed order of default, Zoom
     * and offline, keeping only the services the active group enables, so index i refers to the
     * same entry in each list. For example, with only Zoom and offline enabled, index 0 is
     * SERVICE_ZOOM and index 1 is SERVICE_OFFLINE.
     */
    fun showTypePicker() {
        val activeGroup = MepCoreManager.getInstance().groupManager.groupObject
        val vender = ArrayList<String>()
        val typeList = ArrayList<String>()
        val iconList = ArrayList<Int>()

        if (activeGroup.isServiceDefault) {
            vender.add("SERVICE_DEFAULT")
            iconList.add(DrawableIds.ic_meet_default)
            typeList.add(context.getString(StringRes.Default_Meeting))
        }

        if (activeGroup.isZoomService) {
            vender.add("SERVICE_ZOOM")
            iconList.add(DrawableIds.ic_meet_zoom)
            typeList.add(context.getString(StringRes.Zoom_Meeting))
        }

        if (activeGroup.isServiceOffline) {
            vender.add("SERVICE_OFFLINE")
            iconList.add(DrawableIds.ic_meet_offline)
            typeList.add(context.getString(StringRes.Offline))
        }

        // This is -1 when the current type is not among the offered services; the adapter setup
        // below then falls back to the first entry.
        val selectedPosition = vender.indexOf(meetingType)

        val inflater = LayoutInflater.from(context)
        val popupListView =
            inflater.inflate(LayoutRes.layout_popup_list, null)
        val listView =
            popupListView.findViewById<RecyclerView>(ViewIds2.rv_popup_list)
        listView.layoutManager = LinearLayoutManager(context)
        // Adds 8dp of space above and below the list, converted to whole pixels.
        listView.setPadding(0, dpToPx(8f).toInt(), 0, dpToPx(8f).toInt())

        if (typeAdapter == null) {
            val typeAdapter = SingleChoiceAdapter()
            this.typeAdapter = typeAdapter
            typeAdapter.setItems(typeList)
            typeAdapter.selectedPosition = selectedPosition

            // Clamps the "not found" case (-1) to the first row so that some entry always starts
            // selected.
            if (typeAdapter.selectedPosition < 0) {
                typeAdapter.selectedPosition = 0
            }

            // Gives each row the icon at the same index as its label, with a fixed gap between the
            // icon and the text.
            typeAdapter.setBindListener { i, convertView ->
                val textView = convertView.findViewById<TextView>(ViewIds2.tv_choice)
                textView.setCompoundDrawablesWithIntrinsicBounds(iconList[i], 0, 0, 0)
                textView.setCompoundDrawablePadding(16)
            }
        }

        val meetingTypeDialog: AlertDialog =
            AlertDialogBuilder(context).setView(popupListView)
                .show()
        // This is registered after the dialog is shown so the callback can dismiss it. The
        // selected position indexes into vender to get the type key, and the key is stored before
        // the listener and the label see it.
        typeAdapter!!.setSelectionListener {
            meetingTypeDialog.dismiss()
            meetingType = vender[typeAdapter!!.selectedPosition]
            if (listener != null) {
                listener!!.onMeetingTypeChanged(vender[typeAdapter!!.selectedPosition])
            }
            updateTypeText()
        }
        listView.adapter = typeAdapter
    }
}
