/*
 * Shows one binder member with buttons to resend an invitation and copy a link. onCreate reads two
 * parcels from the arguments, converts them, then creates the presenter and binds it to the user
 * binder. onViewCreated looks up every view, fills in the member's details and only then attaches
 * this fragment to the presenter. That attach starts the presenter's loading. The presenter
 * reports back through enableResend and showResendSuccess.
 */
package app.workflow

import parcel.ParcelUtil
import core.AppContext
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.call.util.SessionUtils
import app.model2.BoardUser
import app.res.R
import app.util2.DisplayNameUtils
import app.util2.ToastUtil
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import mvp.MvpFragment

class InvitationFragment : MvpFragment<InvitationPresenter>(), InvitationView {
    /**
     * Stays null until onCreate converts the member parcel. bindMember and onResendClicked do
     * nothing while it is null.
     */
    private var member: BoardUser? = null
    private lateinit var mCoverView: MXCoverView
    private lateinit var mBadgeView: ImageView
    private lateinit var mNameView: TextView
    private lateinit var mTitleView: TextView
    private lateinit var mCopyBtn: Button
    private lateinit var mResendBtn: Button
    private lateinit var mToolbar: Toolbar
    private lateinit var mSnackbarHolder: View
    private val appTag = "MEP"
    /**
     * Reads the lateinit views, so it must run after onViewCreated has assigned them. The badge is
     * visible only for an unsupported session. The title is the "You" string for the signed-in
     * user and the session label for anyone else.
     */
    private fun bindMember() {
        member?.let {
            mBadgeView.visibility = if (SessionUtils.isUnsupportedSession(it)) View.VISIBLE
            else View.GONE
            mNameView.text = DisplayNameUtils.getUserShortName(it)
            mTitleView.text = if (it.isSignedInUser) {
                AppContext.getString(R.string.You)
            } else {
                SessionUtils.getSessionLabel(it)
            }
            ParticipantViewBinder.showItemWithSelf(mCoverView, it, false)
        }
    }

    private fun onResendClicked(v: View) {
        // Disabled first so repeated taps cannot send twice. Only the presenter's enableResend,
        // called on error, turns it back on, so it stays disabled after a success.
        mResendBtn.isEnabled = false
        member?.let { presenter.resendInvitation(it) }
    }


    private fun onCopyClicked(v: View) {
        mCopyBtn.isEnabled = false
    }

    override fun enableResend() {
        mResendBtn.isEnabled = true
    }

    override fun showResendSuccess() {
        ToastUtil.show(mSnackbarHolder, AppContext.getString(R.string.resend_invitation_success), 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must carry both the "UserBinderVO" and "BinderMemberVO" parcels. On API 33
        // (TIRAMISU) and above the class-typed getParcelable is used, and the older overload below
        // that. The unwrapped result is cast directly, so a missing or wrong value throws here.
        val binderVO = ParcelUtil.unwrap(arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("UserBinderVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("UserBinderVO")
            }
        }) as UserBinderVO
        val memberVO = ParcelUtil.unwrap(arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderMemberVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderMemberVO")
            }
        }) as BinderMemberVO
        member = memberVO.toBinderMember()
        // The presenter is bound here, before onViewCreated calls attachView. attachView relies on
        // the interactor that bind creates.
        presenter = InvitationPresenterImpl().apply {
            bind(binderVO.toUserBinder())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_resend_invitation, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow is handled as a back press on the host activity.
        if (item.itemId == android.R.id.home) {
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSnackbarHolder = view.findViewById(R.id.root_layout)
        mToolbar = view.findViewById(R.id.toolbar)
        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(mToolbar)
            it.supportActionBar?.let { actionBar ->
                actionBar.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
        }
        mCoverView = view.findViewById(R.id.conversation_member_avatar)
        mBadgeView = view.findViewById(R.id.conversation_member_badge)
        mNameView = view.findViewById(R.id.conversation_member_name)
        mTitleView = view.findViewById(R.id.conversation_member_title)
        mResendBtn = view.findViewById(R.id.btn_resend_invitation)
        mResendBtn.setOnClickListener { v: View -> onResendClicked(v) }
        mCopyBtn = view.findViewById(R.id.btn_copy_link)
        mCopyBtn.setOnClickListener { v: View -> onCopyClicked(v) }
        // Member details are filled in before attachView, so the screen is populated before the
        // presenter starts loading binder details.
        bindMember()
        presenter.attachView(this)
    }
}
