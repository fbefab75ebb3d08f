/*
 * Runs a screen where the user enters a verification code and can ask for it to be sent again. It
 * reads an action number (600, 200 or 700) and optional login or signup data from its arguments,
 * then picks which view model (tsVM or tschpVM) and which tdVM call serve each send and verify.
 * tdVM reports results through LiveData observers set up in observeViewModel. These move the
 * screen between the loading, inline-error, resend-countdown and confirmed states using
 * resetViewState, startResendCountdown and resetSendButton. A main-looper Handler runs the
 * countdown and the delayed completion steps. After a successful check the screen finishes login,
 * shows a trust-device dialog, or finishes signup after a delay, depending on the action.
 */
package com.belrazo.mepwl.twofa

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import core.AppContext
import resource.Resource
import app.login.BaseTwoFaFragment
import app.login.SignupData
import app.model2.AccountEntity
import app.model2.Group2
import app.model2.GroupMember
import app.org.OrgItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.widget.MXVerifyCodeView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.login.AddAccountActivity
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.TwoFaResultListener
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log

class VerifyCodeFragment : BaseTwoFaFragment() {
  private lateinit var verifyCodeView: MXVerifyCodeView
  private lateinit var confirmedView: View
  private lateinit var sendCodeView: TextView
  private lateinit var errorTextView: TextView
  private lateinit var countBackwardsView: TextView

  /**
   * Runs the countdown ticks, the 2-second reset in email mode and the 1.5-second delayed
   * completions on the main thread; onDestroyView removes the countdown from it.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Holds the CountdownTask that is currently posted. startResendCountdown removes the old task
   * before replacing it, and resetSendButton clears it in non-email mode.
   */
  private var countdownRunnable: Runnable? = null
  private var sentView: TextView? = null
  /**
   * Set by the accountData observer and null unless the last load completed; showVerifySuccess
   * reads it to choose between logging in directly and showing the trust-device dialog.
   */
  private var account: Group2? = null
  /**
   * Stays 600 when the argument is missing; it picks the view model and the tdVM call used by
   * every send, verify, tip and account-load path.
   */
  private var verificationCodeAction = 600
  /**
   * Passed to tdVM only on the action 600 paths; action 700 passes null instead.
   */
  private var userId: String? = null

  /**
   * Copies argument data into the view models before the view exists, so onViewCreated can read
   * tsVM and tschpVM when it builds the tip and picks a mode.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = requireArguments()
    verificationCodeAction =
      args.getInt(
        "verification_code_action",
        600
      )
    // The typed getParcelable overload exists from API 33; older versions use the deprecated
    // untyped call with a safe cast, which gives null for a missing key or a different type.
    val loginData =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        args.getParcelable("login_data", LoginData::class.java)
      } else {
        @Suppress("DEPRECATION")
        args.getParcelable<Parcelable>("login_data") as? LoginData
      }
    // Absent login data leaves tsVM with whatever values it already held.
    loginData?.let { tsVM.copyFrom(it) }
    userId = args.getString("user_id")
    val signupData =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        args.getParcelable("signup_data", SignupData::class.java)
      } else {
        @Suppress("DEPRECATION")
        args.getParcelable<Parcelable>("signup_data") as? SignupData
      }
    signupData?.let { tschpVM.copyFrom(it) }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_verification_code, container, false)
  }

  /**
   * Removes the pending countdown tick so it cannot update views after this view is destroyed.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    countdownRunnable?.let { handler.removeCallbacks(it) }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
    toolbar.setNavigationOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }

    val tipView = view.findViewById<TextView>(R.id.tipView)
    verifyCodeView = view.findViewById(R.id.verify_code_view)
    // From their use below: confirmedView marks success, sendCodeView is the resend button,
    // errorTextView holds inline errors, countBackwardsView shows the seconds left and sentView
    // shows after an email send.
    confirmedView = view.findViewById(2131365709)
    sendCodeView = view.findViewById(2131365712)
    errorTextView = view.findViewById(2131365711)
    countBackwardsView = view.findViewById(2131365710)
    sentView = view.findViewById(2131365713)

    // When a digit box gains focus while the code is marked in error, the whole entry is cleared,
    // so the user types a fresh code instead of editing the rejected one.
    verifyCodeView.setOnChildFocusChangeListener { focused ->
      if (focused && verifyCodeView.hasError()) {
        resetViewState()
      }
    }

    // When given, these argument values take the place of tsVM's email and phone on the 600 send
    // and verify paths and in the tip.
    val email = requireArguments().getString("displayed_email")
    val phone = requireArguments().getString("displayed_phone_number")

    // Every edit hides the error text. Only a code whose length equals the digit count is
    // verified, and both input and resend stay disabled until a result handler enables them again.
    verifyCodeView.setOnCodeChangeListener { _, code ->
      errorTextView.visibility = View.GONE
      if (code.length != verifyCodeView.getDigitCount()) {
        verifyCodeView.setErrorEnabled(false)
      } else {
        verifyCodeView.isEnabled = false
        sendCodeView.isEnabled = false
        when (verificationCodeAction) {
          600 -> {
            tsVM.setVerificationCode(code)
            // With neither argument set, tsVM's values are used, and the email flag is true
            // whenever tsVM has an email, even if it also has a phone.
            if (email.isNullOrEmpty() && phone.isNullOrEmpty()) {
              val noEmail = tsVM.email.isNullOrEmpty()
              tdVM.verifyCode(tsVM.accountId, userId, tsVM.email, tsVM.phoneNumber, !noEmail, code)
            } else {
              // The flag is true only for an email with no phone. For example, if both arguments
              // are set the flag is false, so the phone is used as the target.
              val isEmail = !email.isNullOrEmpty() && phone.isNullOrEmpty()
              tdVM.verifyCode(tsVM.accountId, userId, email, phone, isEmail, code)
            }
          }
          200 -> {
            tsVM.setVerificationCode(code)
            val countryId = AppContext.getCountryId()
            tdVM.verifyCodeForTarget(
              requestTarget,
              tsVM.email,
              tsVM.phoneNumber,
              code,
              countryId
            )
          }
          700 -> {
            tschpVM.setVerificationCode(code)
            // Action 700 sets the email flag only when tschpVM.verificationType equals "email";
            // any other value, including null, gives false.
            val isEmailCode = "email" == tschpVM.verificationType
            tdVM.verifyCode(tschpVM.accountId, null, tschpVM.email, tschpVM.phoneNumber, isEmailCode, code)
          }
          else -> {}
        }
      }
    }

    // Resend picks its target with the same rules as the verify path for each action. Any other
    // action number does nothing.
    sendCodeView.setOnClickListener {
      when (verificationCodeAction) {
        600 -> {
          if (!email.isNullOrEmpty() || !phone.isNullOrEmpty()) {
            val isEmail = !email.isNullOrEmpty() && phone.isNullOrEmpty()
            tdVM.sendVerificationCode(tsVM.accountId, userId, email, phone, isEmail)
          } else {
            val storedEmail = tsVM.email
            val isEmail = !storedEmail.isNullOrEmpty()
            tdVM.sendVerificationCode(tsVM.accountId, userId, tsVM.email, tsVM.phoneNumber, isEmail)
          }
        }
        200 -> {
          tdVM.sendCodeForTarget(requestTarget, tsVM.email, tsVM.phoneNumber)
        }
        700 -> {
          // Requires tschpVM.verificationType to be non-null, because the !! throws otherwise.
          tdVM.resendCode(tschpVM.accountId, null, tschpVM.email, tschpVM.phoneNumber, tschpVM.verificationType!!)
        }
      }
    }
    // Target shown in the tip: for 700 it follows verificationType. Otherwise the order is
    // argument email, then argument phone, then tsVM email, then tsVM phone, except that for 600
    // an argument phone wins over an argument email, as in the send and verify paths.
    var displayTarget: String? = null
    if (verificationCodeAction == 700) {
      displayTarget =
        if ("email" == tschpVM.verificationType) {
          tschpVM.email
        } else {
          tschpVM.phoneNumber
        }
    } else {
      // Example: action 600 with both arguments set takes this branch and shows the phone; action
      // 200 with both set skips it and shows the email.
      if (email.isNullOrEmpty() || (verificationCodeAction == 600 && !phone.isNullOrEmpty())) {
        if (phone.isNullOrEmpty()) {
          val storedEmail = tsVM.email
          displayTarget = if (storedEmail.isNullOrEmpty()) tsVM.phoneNumber else tsVM.email
        } else {
          displayTarget = phone
        }
      } else {
        displayTarget = email
      }
    }
    // The confirm-before-login text is used only for action 600 with account type 100; every other
    // case gets the 2FA text.
    if (verificationCodeAction == 600
      && tsVM.accountType == 100
    ) {
      tipView.text = getString(R.string.Confirm_before_login_Introduce, displayTarget)
    } else {
      tipView.text = getString(R.string.Turn_on_2fa_Introduce, displayTarget)
    }

    verifyCodeView.setFocusable(true)
    // Email mode starts with the resend button showing. Any other mode starts the 60-second
    // countdown right away, as if a code had just been sent.
    resetViewState()
    if (isEmailMode) {
      resetSendButton()
    } else {
      startResendCountdown()
    }
    // Starts the account load early so the accountData observer can fill account before a success
    // arrives. A null or empty id skips the load, which leaves account null.
    if (verificationCodeAction == 700) {
      if (!tschpVM.accountId.isNullOrEmpty()) {
        tdVM.loadAccount(tschpVM.accountId)
      }
    } else {
      if (!tsVM.accountId.isNullOrEmpty()) {
        tdVM.loadAccount(tsVM.accountId)
      }
    }
    val activity = activity
    // Only under these two hosts, padding_view gets the combined system-bar and IME insets as top
    // and bottom padding, so the bottom grows when the keyboard opens. Left and right padding are
    // kept, and the insets are returned unchanged.
    if (activity is OnBoardingActivity || activity is AddAccountActivity) {
      val paddingView = view.findViewById<ViewGroup>(R.id.padding_view)
      val rootView = requireActivity().window.decorView
      ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
        val systemInsets: Insets =
          insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        paddingView.setPadding(
          paddingView.paddingLeft, systemInsets.top,
          paddingView.paddingRight, systemInsets.bottom
        )
        insets
      }
    }
  }

  /**
   * Gives an empty, editable code with no error and hides the confirmed and sent markers. It does
   * not touch the resend button or the countdown.
   */
  private fun resetViewState() {
    verifyCodeView.clearCode()
    verifyCodeView.isEnabled = true
    verifyCodeView.setErrorEnabled(false)
    errorTextView.visibility = View.GONE
    confirmedView.visibility = View.GONE
    sentView!!.visibility = View.GONE
  }

  /**
   * Reads the type from tschpVM for action 700 and from tsVM otherwise. Only the exact value
   * "email" counts, so null or any other value means countdown mode.
   */
  private val isEmailMode: Boolean
    get() {
      val name: String? =
        if (verificationCodeAction == 700) {
          tschpVM.verificationType
        } else {
          tsVM.verificationType
        }
      return "email" == name
    }

  /**
   * Any login result, whatever dataState holds, clears the entry and starts the resend timer
   * again.
   */
  override fun onLoginResult(loginData: LoginData, dataState: Resource<Void>) {
    resetViewState()
    startResendCountdown()
  }

  /**
   * Marks the boxes as in error and enables them again; the focus listener then clears the code
   * once the user returns to it.
   */
  private fun showVerifyCodeError() {
    verifyCodeView.setErrorEnabled(true)
    verifyCodeView.isEnabled = true
  }

  private fun showInvalidCodeError() {
    errorTextView.setText(R.string.Invalid_verification_code_Message)
    errorTextView.visibility = View.VISIBLE
    showVerifyCodeError()
  }

  private fun showErrorText() {
    errorTextView.setText(R.string.Network_Error_Message)
    errorTextView.visibility = View.VISIBLE
    showVerifyCodeError()
  }

  /**
   * In email mode the sent marker shows and the resend button returns after 2 seconds. Otherwise
   * any old task is removed before a new one is posted, so two countdowns never tick together. The
   * first tick runs at once. In both modes the resend button stays hidden until resetSendButton.
   */
  private fun startResendCountdown() {
    if (isEmailMode) {
      countBackwardsView!!.visibility = View.GONE
      sentView!!.visibility = View.VISIBLE
      handler.postDelayed({ resetSendButton() }, 2000)
    } else {
      countBackwardsView!!.visibility = View.VISIBLE
      countdownRunnable?.let { handler.removeCallbacks(it) }
      countdownRunnable = CountdownTask()
      handler.post(countdownRunnable!!)
    }
    sendCodeView!!.visibility = View.GONE
    sendCodeView!!.isEnabled = false
  }

  /**
   * Reverses startResendCountdown and reads the mode again on each call: it hides the sent marker
   * in email mode and stops the countdown otherwise, then shows the resend button and enables it.
   */
  fun resetSendButton() {
    if (isEmailMode) {
      sentView!!.visibility = View.GONE
    } else {
      if (countdownRunnable != null) {
        handler.removeCallbacks(countdownRunnable!!)
      }
      countdownRunnable = null
    }
    countBackwardsView!!.visibility = View.GONE
    sendCodeView!!.visibility = View.VISIBLE
    sendCodeView!!.isEnabled = true
  }

  // Counts down the seconds until the code can be sent again
  inner class CountdownTask : Runnable {
    /**
     * Each start creates a new task, so the count always begins again at 60.
     */
    private var secondsRemaining = 60
    /**
     * Each tick shows the current value, lowers it by one and posts whatever countdownRunnable
     * holds one second later. The ticks show 60 down to 1; the 61st run sees 0, calls
     * resetSendButton and stops posting.
     */
    override fun run() {
      if (secondsRemaining <= 0) {
        resetSendButton()
        return
      }
      countBackwardsView!!.text = resources.getString(R.string.CountBackwards, secondsRemaining)
      secondsRemaining--
      handler.postDelayed(countdownRunnable!!, 1000L)
    }
  }

  private fun showVerifySuccess(groupMember: GroupMember) {
    Log.d(TAG, "showVerifySuccess()")
    // Shows the confirmed state and locks both input and resend before choosing how to finish.
    confirmedView!!.visibility = View.VISIBLE
    verifyCodeView.isEnabled = false
    sendCodeView!!.isEnabled = false

    when (verificationCodeAction) {
      200 -> {
        completeLogin(groupMember, tsVM)
        return
      }
      600 -> {
        // With account type 100, a loaded account whose isEnable2faTrustDevice is false logs in
        // directly. A null account (not loaded, or the load did not complete) or one with the
        // setting on gets the trust-device dialog.
        if (tsVM.accountType == 100) {
          account?.let { acc ->
            if (!acc.isEnable2faTrustDevice()) {
              completeLogin(groupMember, tsVM)
              return
            }
          }
          showConfirmDialog(requireContext(), groupMember)
        } else {
          completeLogin(groupMember, tsVM)
        }
        return
      }
      700 -> {
        // Finishes signup 1.5 seconds later, while the confirmed view stays visible.
        handler.postDelayed({ completeSignup(groupMember, tschpVM) }, 1500)
      }
    }
  }

  /**
   * The dialog cannot be cancelled, so the user must pick a button; both buttons call
   * loginWithTrustDevice and differ only in the flag.
   */
  private fun showConfirmDialog(context: Context, member: GroupMember) {
    val builder = MaterialAlertDialogBuilder(context)
    builder
      .setTitle(R.string.Trust_this_device)
      .setMessage(R.string.Trust_this_device_prompt)
      .setPositiveButton(R.string.SURE) { _, _ -> loginWithTrustDevice(member, tsVM, true) }
      .setNegativeButton(R.string.CANCEL) { _, _ -> loginWithTrustDevice(member, tsVM, false) }
      .setCancelable(false)
    builder.show()
  }

  /**
   * Codes 413, 429 and 3000 get their own dialogs and every other code gets the generic one; the
   * button of each dialog closes the screen.
   */
  private fun showErrorForCode(errorCode: Int) {
    when (errorCode) {
      413 -> {
        showErrorDialog(2132019300, R.string.Invalid_phone_number, R.string.OK)
      }
      429 -> {
        showErrorDialog(R.string.TAB_SWITCH_QUOTA_EXCEEDED, R.string.Retry_later, 2132017774)
      }
      3000 -> {
        showErrorDialog(R.string.Access_denied, R.string.Try_a_different_identity, R.string.OK)
      }
      else -> {
        showErrorDialog(R.string.ERROR, R.string.Operation_failed_Message, R.string.OK)
      }
    }
  }

  private fun showErrorDialog(titleResId: Int, msgResId: Int, buttonTextResId: Int) {
    val builder = MaterialAlertDialogBuilder(requireContext())
    builder
      .setTitle(titleResId)
      .setMessage(msgResId)
      .setPositiveButton(buttonTextResId) { _, _ ->
        closeScreen()
      }
      .setCancelable(false)
    builder.show()
  }

  /**
   * Finishes the activity when the host is TwoFAActivity; under any other host it acts as a Back
   * press.
   */
  private fun closeScreen() {
    if (activity is TwoFAActivity) {
      activity?.finish()
    } else {
      activity?.onBackPressedDispatcher?.onBackPressed()
    }
  }

  /**
   * Shows the dialog for the error, then returns the screen to an empty code with the resend
   * button available.
   */
  override fun onRequestError(error: Int) {
    showErrorForCode(error)
    resetViewState()
    resetSendButton()
  }

  /**
   * Returns tsVM's account id for every action, 700 included.
   */
  override fun getAccountId(): String? {
    return tsVM.accountId
  }

  override fun onAccountOperation(
    operationState: AccountOperationState,
    account: AccountEntity
  ) {
    // Only 600 with a non-100 account type proceeds here. Type 100 finishes through
    // showVerifySuccess instead.
    if (verificationCodeAction == 600) {
      if (tsVM.accountType != 100) {
        proceedAfterLogin(tsVM)
      }
    }
  }

  override fun onAccountError(accountType: Int, error: Int) {
    // setCancelable(false) is set here once, so the dialog from every branch below cannot be
    // cancelled.
    val builder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)

    when (error) {
      2070 -> {
        builder
          .setTitle(R.string.Network_Error)
          .setMessage(2132019657)
          .setPositiveButton(2132018362) { _, _ ->
            closeScreen()
          }
          .setCancelable(false)
        builder.show()
        return
      }
      3000 -> {
        builder
          .setTitle(R.string.Access_denied)
          .setMessage(R.string.Try_a_different_identity)
          .setPositiveButton(R.string.OK) { _, _ ->
            closeScreen()
          }
        builder.show()
        return
      }
      80000, 80010 -> {
        builder
          .setMessage(R.string.An_operation_is_performed_on_another_device)
          .setPositiveButton(R.string.OK) { _, _ ->
            closeScreen()
          }
        builder.show()
        return
      }
      2000, 2081 -> {
        val args = arguments
        // getInt returns 0 when the key is absent, so requestCode is null only when arguments is
        // null; a missing key still reports to the host, with 0.
        val requestCode = args?.getInt("arg_request_code")

        if (requestCode != null) {
          val host = activity
          // Only a TwoFaResultListener host is told. The screen closes first, then the host gets
          // result 200 with the error code in the bundle.
          if (host is TwoFaResultListener) {
            closeScreen()
            host.onTwoFaResult(
              requestCode,
              200,
              Bundle().apply {
                putInt("error_code", error)
              }
            )
          }
        } else {
          builder
            .setTitle(R.string.ERROR)
            .setMessage(R.string.Operation_failed_Message)
            .setPositiveButton(R.string.OK) { _, _ ->
              closeScreen()
            }
          builder.show()
        }
        return
      }
    }
    // Error codes not handled above get the generic error dialog.
    builder
      .setTitle(R.string.ERROR)
      .setMessage(R.string.Operation_failed_Message)
      .setPositiveButton(R.string.OK) { _, _ -> closeScreen() }
    builder.show()
  }

  override fun observeViewModel() {
    super.observeViewModel()
    // All observers use viewLifecycleOwner, so they stop when the view is destroyed and are added
    // again with each new view.
    tdVM.accountData.observe(viewLifecycleOwner, Observer { groupResource: Resource<Group2>? ->
      if (groupResource == null) {
        return@Observer
      }
      // The account is kept only on COMPLETED. Any other status clears it, which makes
      // showVerifySuccess fall through to the trust dialog.
      account = if (groupResource.status == Resource.ResourceStatus.COMPLETED) {
        groupResource.data
      } else {
        null
      }
    })

    // A successful send clears the entry and starts the resend timer again. A failed send shows a
    // dialog and makes resend available again. A null result only hides loading.
    tdVM.sendCodeData.observe(viewLifecycleOwner, Observer { result: Resource<Void>? ->
      when (result?.status) {
        Resource.ResourceStatus.REQUESTING -> {
          showLoading()
        }
        Resource.ResourceStatus.COMPLETED -> {
          hideLoading()
          resetViewState()
          startResendCountdown()
        }
        Resource.ResourceStatus.FAILED -> {
          hideLoading()
          showErrorForCode(result.errorCode)
          resetViewState()
          resetSendButton()
        }
        else -> hideLoading()
      }
    })

    // Failed verification goes through onSendCodeError, which keeps the user on this screen unless
    // a dialog is shown.
    tdVM.verifyCodeData.observe(viewLifecycleOwner, Observer { result: Resource<GroupMember>? ->
      if (result == null) return@Observer
      when (result.status) {
        Resource.ResourceStatus.REQUESTING -> {
          showLoading()
        }
        Resource.ResourceStatus.COMPLETED -> {
          hideLoading()
          showVerifySuccess(result.data)
        }
        Resource.ResourceStatus.FAILED -> {
          hideLoading()
          onSendCodeError(result.errorCode)
        }
        else -> hideLoading()
      }
    })

    tdVM.orgListData.observe(viewLifecycleOwner, Observer { result: Resource<List<String>> ->
      when (result.status) {
        Resource.ResourceStatus.REQUESTING -> {
          showLoading()
        }
        Resource.ResourceStatus.COMPLETED -> {
          hideLoading()

          // The org list is filtered before org info is queried. Without a tsVM credential no
          // query is made, and the flow stops after loading is hidden.
          val queriedOrgs = tdVM.filterOrgList(
            result.data,
            requireContext()
          )
          Log.d(TAG, "Org list size is " + queriedOrgs.size)

          tsVM.credential?.let {
            tdVM.queryOrgInfos(
              tsVM.email,
              tsVM.phoneNumber,
              it,
              queriedOrgs
            )
          }
        }
        Resource.ResourceStatus.FAILED -> {
          hideLoading()
          onSendCodeError(result.errorCode)
        }
        else -> hideLoading()
      }
    })

    tdVM.orgInfoData.observe(viewLifecycleOwner, Observer { result: Resource<List<OrgItem>>? ->
      if (result == null) return@Observer
      when (result.status) {
        Resource.ResourceStatus.REQUESTING -> {
          showLoading()
        }
        Resource.ResourceStatus.COMPLETED -> {
          hideLoading()
          // Locks the screen as confirmed. After 1.5 seconds a TwoFaResultListener host gets the
          // arguments, tsVM and the org list; any other host gets nothing.
          confirmedView!!.visibility = View.VISIBLE
          verifyCodeView.isEnabled = false
          sendCodeView!!.isEnabled = false

          handler.postDelayed({
            val host = activity
            if (host is TwoFaResultListener) {
              host.onOrgInfosLoaded(
                arguments,
                tsVM,
                result.data
              )
            }
          }, 1500)
        }
        Resource.ResourceStatus.FAILED -> {
          hideLoading()
          onSendCodeError(result.errorCode)
        }
        else -> hideLoading()
      }
    })
  }

  /**
   * Enables input and resend first. Codes 2070 and 400 show only inline text; every other code
   * also opens a dialog that closes the screen.
   */
  private fun onSendCodeError(errorCode: Int) {
    verifyCodeView.isEnabled = true
    sendCodeView!!.isEnabled = true
    when (errorCode) {
      2070 -> {
        showErrorText()
      }
      400 -> {
        showInvalidCodeError()
      }
      else -> {
        showErrorForCode(errorCode)
        showVerifyCodeError()
      }
    }
  }

  companion object {
    private val TAG: String = "VerifyVerificationCodeFragment"

    /**
     * The action is written before putAll(args), so an args bundle with its own
     * "verification_code_action" replaces the parameter. Login and signup data are written after,
     * so they replace args keys of the same name.
     */
    @JvmStatic
    fun newInstance(
      verificationCodeAction: Int,
      loginData: LoginData?,
      signupData: SignupData?,
      args: Bundle?
    ): VerifyCodeFragment {
      val fragment = VerifyCodeFragment()
      val bundle = Bundle()
      bundle.putInt("verification_code_action", verificationCodeAction)
      if (args != null) {
        bundle.putAll(args)
      }
      loginData?.let { bundle.putParcelable("login_data", loginData) }
      signupData?.let { bundle.putParcelable("signup_data", signupData) }
      fragment.arguments = bundle
      return fragment
    }
  }

  override fun getScreenName(): String {
    return TAG
  }
}
