/*
 * Binds a list of Submission signers into rows for a RecyclerView. Each row shows a color swatch,
 * the signer name, an assignee subtitle, an order number, a team badge and an on/off switch. Row
 * numbering counts only unlocked signers, so bindOrderNumber depends on onBindViewHolder first
 * setting orderCount for that row. Flipping a switch locks or unlocks a signer and rebinds every
 * row, because later numbers shift. Taps are reported to mActionListener, which the host must set
 * before any row is pressed or tapped. The host feeds data back through addSigners and
 * updateSignerMember.
 */
package com.belrazo.binder.ui.pageview.sign

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import app.call.util.SessionUtils
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import app.model2.Board
import app.model2.BoardUser
import app.model2.Submission
import app.model2.User
import app.res.ColorRes
import app.res.ColorRes2
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.ResIds
import app.res.StringRes
import app.res.StyleRes
import app.res.ViewIds2
import app.util2.DisplayNameUtils

/**
 * Adapter for the list of signers.
 */
internal class SignerAdapter : RecyclerView.Adapter<SignerAdapter.SignerViewHolder>() {
    /**
     * It starts empty and only grows through addSigners; nothing here removes entries.
     */
    val signers: MutableList<Submission> by lazy { ArrayList<Submission>() }
    lateinit var binder: Board
    /**
     * Read only inside click and switch handlers. Reaching them before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mActionListener: SignerActionListener
    /**
     * Running counter that holds the number given to the row being bound; it is recalculated for
     * each row in onBindViewHolder.
     */
    private var orderCount = 0
    /**
     * It only hides or shows the numbers; they are still computed when false.
     */
    var ordered = true
    /**
     * Each entry must parse with Color.parseColor, or binding throws IllegalArgumentException.
     */
    private val signerColors: Array<String>

    internal class SignerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val titleView: AppCompatTextView
        val subtitleLayout: ConstraintLayout
        val orderNumberView: AppCompatTextView
        val indicatorView: AppCompatImageView
        val subtitleView: AppCompatTextView
        val teamIndicatorView: AppCompatImageView
        val colorView: View
        val switchView: SwitchCompat
        val dividerView: View

        init {
            titleView = itemView.findViewById(ViewIds2.select_signer_title)
            subtitleLayout = itemView.findViewById(ViewIds2.subtitle_layout)
            orderNumberView = itemView.findViewById(ViewIds2.select_signer_order_number)
            indicatorView = itemView.findViewById(ViewIds2.iv_indicator)
            subtitleView = itemView.findViewById(ViewIds2.select_signer_subtitle)
            teamIndicatorView = itemView.findViewById(ViewIds2.team_indicator)
            colorView = itemView.findViewById(ViewIds2.select_signer_color)
            switchView = itemView.findViewById(ViewIds2.select_signer_switch)
            dividerView = itemView.findViewById(ViewIds2.divider)
        }
    }

    private fun bindTeamIndicator(tempActor: User?, viewHolder: SignerViewHolder) {
        // Only group-type BoardUsers get the team badge, and tapping it opens their member list
        // from the user's statistics. Null and every other actor hide the badge.
        if (tempActor != null && tempActor is BoardUser && (tempActor as BoardUser).isGroupType) {
            viewHolder.teamIndicatorView.visibility = View.VISIBLE
            val background =
                viewHolder.teamIndicatorView.background as GradientDrawable
            // 26 of 255 gives about 10% opacity, a faint tint behind the icon.
            background.alpha = 26
            background.setColor(
                com.google.android.material.color.MaterialColors.getColor(
                    viewHolder.subtitleView,
                    ColorRes.assigned_signer_color
                )
            )
            viewHolder.teamIndicatorView.background = background
            viewHolder.teamIndicatorView.setOnClickListener {
                val context = viewHolder.teamIndicatorView.context
                context.startActivity(
                    TeamMemberListActivity.createIntent(
                        context,
                        (tempActor as BoardUser).statistics
                    )
                )
            }
        } else {
            viewHolder.teamIndicatorView.visibility = View.GONE
        }
    }

    private fun setSignerChecked(signer: Submission, isChecked: Boolean) {
        // Switching off locks the signer and drops any chosen assignee. Switching back on unlocks
        // it but leaves the assignee null until one is picked again.
        signer.isLocked  = !isChecked
        if (!isChecked) {
            signer.setOriginator(null)
        }
        orderCount = 0
        // A full refresh is needed because every later unlocked row's number moves by one.
        notifyDataSetChanged()
    }

    private fun bindDivider(position: Int, viewHolder: SignerViewHolder) {
        // The last row hides its divider.
        if (position == itemCount - 1) {
            viewHolder.dividerView.visibility = View.GONE
        } else {
            viewHolder.dividerView.visibility = View.VISIBLE
        }
    }

    private fun bindOrderNumber(viewHolder: SignerViewHolder, signee: Submission) {
        if (signee.isLocked) {
            // Locked rows show a bullet instead of a number and do not advance the count.
            viewHolder.orderNumberView.setText("\u2022")
            viewHolder.orderNumberView.setTextColor(AppContext.getColor(ColorRes2.locked_bullet_color))
        } else {
            // Rows number themselves while binding. onBindViewHolder sets orderCount to the number
            // of unlocked rows before this one, so any row can be rebound on its own. For example,
            // rows locked, unlocked, unlocked show "•", "1", "2".
            orderCount++
            viewHolder.orderNumberView.setText(orderCount.toString() + "")
            viewHolder.orderNumberView.setTextColor(
                com.google.android.material.color.MaterialColors.getColor(
                    viewHolder.orderNumberView,
                    ColorRes.order_number_color
                )
            )
        }
        if (ordered) {
            viewHolder.orderNumberView.visibility = View.VISIBLE
        } else {
            viewHolder.orderNumberView.visibility = View.GONE
        }
    }

    private fun bindSwitch(viewHolder: SignerViewHolder, signee: Submission) {
        // The listener from this holder's earlier binding is still attached when isChecked is set
        // here. The isPressed check keeps that programmatic change from toggling a stale signer,
        // so only real user presses act.
        viewHolder.switchView.isChecked = !signee.isLocked
        viewHolder.switchView.setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                setSignerChecked(signee, isChecked)
                mActionListener.onSwitchToggled(isChecked)
            }
        }
    }

    private fun getTeamIcon(tempActor: User?, viewHolder: SignerViewHolder): Drawable? {
        // An indicator is returned for an unsupported session, or for a group BoardUser whose
        // statistics count as notifiable. Any other actor gets null and the caller hides the icon.
        var indicator: Drawable? = null
        if (SessionUtils.isUnsupportedSession(tempActor)) {
            indicator = ContextCompat.getDrawable(viewHolder.subtitleView.context, DrawableIds.signer_indicator_icon)
        } else if (tempActor is BoardUser && (tempActor as BoardUser).isGroupType && SessionUtils.isNotifiableItem(
                (tempActor as BoardUser).statistics
            )
        ) {
            indicator = ContextCompat.getDrawable(viewHolder.subtitleView.context, DrawableIds.signer_indicator_icon)
        }
        return indicator
    }

    private fun bindName(viewHolder: SignerViewHolder, signee: Submission) {
        // A missing actor or name shows an empty title rather than leaving a recycled row's old
        // text.
        viewHolder.titleView.text =
            signee.actor?.name ?: ""
    }

    private fun showInfoDialog(view: View) {
        // A view without a context leaves the builder null, and the non-null assertion then
        // throws.
        val builder = view.context?.let { com.google.android.material.dialog.MaterialAlertDialogBuilder(it) }
        builder!!.setTitle(AppContext.getString(StringRes.locked_signer_title))
            .setMessage(StringRes.locked_signer_message)
            .setNegativeButton(StringRes.close, null)
        builder.show()
    }

    private fun bindSigner(signee: Submission, viewHolder: SignerViewHolder) {
        // The subtitle row has three states: locked, assigned (an originator is set) and
        // unassigned. Each branch sets text, style, indicator, colors, click action and badge
        // again, since recycled rows keep whatever the last binding left. Locked rows open an info
        // dialog on tap, and unlocked rows report the signer for picking.
        var background =
            viewHolder.subtitleLayout.background as GradientDrawable
        background.alpha = 26
        if (signee.isLocked) {
            viewHolder.subtitleView.text =
                AppContext.getString(
                    StringRes.locked_signer
                )
            viewHolder.subtitleView.setTextAppearance(
                viewHolder.subtitleView.context,
                StyleRes.LockedSubtitle
            )
            viewHolder.indicatorView.visibility = View.GONE
            viewHolder.subtitleView.setTextColor(
                com.google.android.material.color.MaterialColors.getColor(
                    viewHolder.subtitleView,
                    ColorRes.locked_signer_color
                )
            )
            background.setColor(
                com.google.android.material.color.MaterialColors.getColor(
                    viewHolder.subtitleView,
                    ColorRes.locked_signer_color
                )
            )
            viewHolder.subtitleLayout.setOnClickListener { v ->
                showInfoDialog(viewHolder.subtitleView)
            }
            bindTeamIndicator(null, viewHolder)
        } else {
            val tempActor = signee.getOriginator()
            if (tempActor != null) {
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context,
                    StyleRes.AssignedSubtitle
                )
                viewHolder.subtitleView.text =
                    DisplayNameUtils.getContactName(tempActor)
                val indicator = getTeamIcon(tempActor, viewHolder)
                if (indicator != null) {
                    viewHolder.indicatorView.visibility = View.VISIBLE
                    viewHolder.indicatorView.setImageDrawable(indicator)
                } else {
                    viewHolder.indicatorView.visibility = View.GONE
                }
            } else {
                viewHolder.subtitleView.setTextAppearance(
                    viewHolder.subtitleView.context,
                    StyleRes.UnassignedSubtitle
                )
                viewHolder.subtitleView.text =
                    AppContext.getString(
                        StringRes.select_signer
                    )
                viewHolder.indicatorView.visibility = View.GONE
            }
            viewHolder.subtitleView.setTextColor(
                com.google.android.material.color.MaterialColors.getColor(
                    viewHolder.subtitleView,
                    ColorRes.assigned_signer_color
                )
            )
            background.setColor(
                com.google.android.material.color.MaterialColors.getColor(
                    viewHolder.subtitleView,
                    ColorRes.assigned_signer_color
                )
            )
            viewHolder.subtitleLayout.setOnClickListener { v ->
                mActionListener.onSignerChosen(
                    signee
                )
            }
            bindTeamIndicator(tempActor, viewHolder)
        }
        // The background is assigned again after its color is changed in either branch.
        viewHolder.subtitleLayout.background = background
    }

    override fun getItemCount(): Int {
        return signers.size
    }

    override fun onBindViewHolder(viewHolder: SignerViewHolder, position: Int) {
        val signee = signers[position]
        val background =
            viewHolder.colorView.background as GradientDrawable
        // Swatch colors cycle by position. With 5 colors, row 7 uses index 2.
        background.setColor(Color.parseColor(signerColors[position % signerColors.size]))
        viewHolder.colorView.background = background
        bindName(viewHolder, signee)
        bindSigner(signee, viewHolder)
        orderCount = signers.subList(0, position).count { !it.isLocked }
        bindOrderNumber(viewHolder, signee)
        bindSwitch(viewHolder, signee)
        bindDivider(position, viewHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerViewHolder {
        val root =
            LayoutInflater.from(parent.context).inflate(LayoutRes.signer_item, parent, false)
        return SignerViewHolder(root)
    }

    /**
     * Only the first signer with a matching id gets the member. With no match nothing changes, but
     * all rows are still rebound.
     */
    fun updateSignerMember(id: String, member: User) {
        orderCount = 0
        for (signer in signers) {
            if (signer.id == id) {
                signer.setOriginator(member)
                break
            }
        }
        notifyDataSetChanged()
    }

    fun addSigners(signees: List<Submission>) {
        // Entries are appended without checking for duplicates.
        signers.addAll(signees)
        orderCount = 0
        notifyDataSetChanged()
    }

    /**
     * onSwitchToggled fires after the adapter has already updated the signer and refreshed;
     * onSignerChosen fires on a tap on an unlocked row's subtitle.
     */
    interface SignerActionListener {
        fun onSwitchToggled(on: Boolean)
        fun onSignerChosen(signer: Submission)
    }

    init {
        // Colors are read once per adapter from the application context, not from any view's
        // context.
        signerColors = AppContext.getContext()
            .resources.getStringArray(ResIds.signer_color)
    }
}
