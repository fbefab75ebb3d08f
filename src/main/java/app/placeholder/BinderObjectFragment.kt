/*
 * Shows a board's name, its description when that isn't empty, and one line per member's display
 * name, stacked vertically inside a scroll view. The board comes from a parcelable fragment
 * argument, which ParcelUtil unwraps and toBinderObject converts. Without that argument, the
 * scroll view stays empty.
 */
package app.placeholder

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.model2.Board
import base.BaseFragment
import com.belrazo.binder.ui.vo.BinderObjectVO
import parcel.ParcelUtil

/**
 * Details of a workspace (ProjectActivity's details menu, in a stack activity): its name,
 * description and members, from the "BinderObjectVO" argument.
 */
class BinderObjectFragment : BaseFragment() {

    /**
     * This is recomputed on every access, unwrapping and converting the argument again each time.
     * It is null when the arguments or the entry are missing.
     */
    private val board: Board?
        get() {
            val wrapped = arguments?.getParcelable<Parcelable>(BinderObjectVO.NAME)
            val vo = ParcelUtil.unwrap(wrapped) as BinderObjectVO?
            return vo?.toBinderObject()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val scroll = ScrollView(context)
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        scroll.addView(content)
        // The property is read once into a local, so it is computed a single time and smart-cast
        // below.
        val board = board
        if (board != null) {
            content.addView(TextView(context).apply { text = board.name })
            if (!board.description.isNullOrEmpty()) {
                content.addView(TextView(context).apply { text = board.description })
            }
            for (member in board.members) {
                content.addView(TextView(context).apply { text = member.displayName })
            }
        }
        return scroll
    }
}
