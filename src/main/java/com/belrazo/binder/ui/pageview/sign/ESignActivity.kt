/*
 * Hosts the e-signature screens in one activity, picking a fragment from the "arg_type" int extra
 * on first creation: 1 prepare, 2 view, 3 signer and 4 select signers. Callers build the launch
 * intent through the companion factories. Each factory stores the application context in the
 * static pendingContext, which is cleared once the activity is finishing, in onPause or onDestroy.
 * A local broadcast of "action_close_page_from_content_library", which ESignPreviewDetailFragment
 * sends when it closes, makes every registered instance of this activity finish.
 */
package com.belrazo.binder.ui.pageview.sign

import base.BaseActivity
import base.BaseFragment
import analytics.Analytics
import resources.R
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.EntityVO
import com.belrazo.util.Log
import app.attachment.SelectSignersFragment
import app.model2.Binder2
import org.parceler.Parcels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class ESignActivity : BaseActivity() {

    /**
     * The local broadcast manager delivers the action to each registered receiver, so one
     * broadcast closes every ESignActivity that is still registered.
     */
    private val closeReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("action_close_page_from_content_library" == intent.action) {
                Log.i("ESignActivity", "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY")
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as this instance.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(closeReceiver, IntentFilter("action_close_page_from_content_library"))
        setContentView(R.layout.activity_esign)
        // After recreation the fragment manager restores the fragment it already added, so adding
        // another one here would stack a duplicate in the container.
        if (savedInstanceState == null) {
            // A missing extra falls back to 2, the view screen; a value outside 1 to 4 leaves
            // fragment null and the container empty.
            var type = intent.getIntExtra("arg_type", 2)
            var fragment: BaseFragment? = null
            when (type) {
                1 -> fragment = ESignPrepareFragment.newInstance(intent?.extras)
                2 -> fragment = ESignViewFragment.newInstance(intent?.extras)
                3 -> fragment = ESignSignerFragment.newInstance(intent?.extras)
                4 -> {
                    // Analytics is switched off on the shared instance only for the select-signers
                    // screen, and nothing in this class switches it back on.
                    Analytics.getInstance().setEnabled(false)
                    fragment = SelectSignersFragment.newInstance(intent.extras)
                }
            }
            if (fragment != null) {
                supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
                // Runs the add at once, so the fragment is attached before onCreate returns rather
                // than on a later frame.
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    override fun onDestroy() {
        // isFinishing is false across a configuration change, so the retained context survives
        // rotation and is dropped only when the activity really goes away.
        if (isFinishing) {
            pendingContext?.let {
                Log.d("ESignActivity", "onDestroy: releasing $it...")
            }
            pendingContext = null // release memory
        }
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Whichever of onPause or onDestroy runs first while finishing releases the context, and
        // the later call only sets null again.
        if (isFinishing) {
            pendingContext?.let {
                Log.d("ESignActivity", "onPause: releasing $it...")
            }
            pendingContext = null // release memory
        }
    }

    companion object {
        /**
         * Set by retainContext from every factory and shared by all instances, since it lives in
         * the companion.
         */
        private var pendingContext: Context? = null

        /**
         * Puts args first, so the extras written after it replace any entries in args with the
         * same keys; "e_sign_is_edit" is always true here. A Context that is an Application gets
         * FLAG_ACTIVITY_NEW_TASK, because an activity started from outside an activity needs it.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            binderId: String?,
            signatureFile: Binder2?,
            type: Int,
            args: Bundle): Intent {
            retainContext(context)
            val intent = Intent(context, ESignActivity::class.java).apply {
                putExtras(args)
                putExtra("binderId", binderId)
                signatureFile?.let {
                    val vo: EntityVO = BinderFileVO()
                    vo.setObjectId(it.binderId)
                    vo.setItemId(it.id)
                    putExtra("BinderFileVO", Parcels.wrap(vo))
                }
                putExtra("arg_type", type)
                putExtra("e_sign_is_edit", true)
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            return intent
        }

        /**
         * Same as newEditIntent with no original signature or binder ids and with edit mode off.
         */
        @JvmStatic
        fun newIntentWithArgs(
            context: Context,
            binderId: String?,
            signatureFile: Binder2?,
            type: Int,
            args: Bundle?
        ): Intent = newEditIntent(context, binderId, signatureFile, null, null, type, false, args)

        /**
         * Unlike newIntent, puts args last, so an "arg_type" entry in args would override the type
         * parameter.
         */
        @JvmStatic
        fun newEditIntent(
            context: Context,
            binderId: String?,
            signatureFile: Binder2?,
            orgSignatureId: String?,
            orgBinderId: String?,
            type: Int,
            isEdit: Boolean,
            args: Bundle?
        ): Intent {
            retainContext(context)

            val intent = Intent(context, ESignActivity::class.java).apply {
                putExtra("binderId", binderId)
                signatureFile?.let {
                    val vo: EntityVO = BinderFileVO()
                    vo.setObjectId(it.binderId)
                    vo.setItemId(it.id)
                    putExtra("BinderFileVO", Parcels.wrap(vo))
                }
                putExtra("edit_org_binder_id", orgBinderId)
                putExtra("edit_org_signature_id", orgSignatureId)
                putExtra("arg_type", type)
                putExtra("e_sign_is_edit", isEdit)
                args?.let { putExtras(it) }

                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

            return intent
        }

        /**
         * Keeps the application context rather than the caller's, so an activity passed here is
         * not the object being held; a null context stores null.
         */
        fun retainContext(context: Context?) {
            pendingContext = context?.applicationContext
        }
    }
}
