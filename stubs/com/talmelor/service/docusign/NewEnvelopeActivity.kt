// Stand-in for the e-signature provider module's NewEnvelopeActivity (outside code, not available
// here): the screen that edits an envelope step (transaction type 75) of a binder. Callers only
// build its intent; this keeps the binder and transaction ids it is given and shows an empty container.
package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.model2.Transaction

class NewEnvelopeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = android.R.id.content + 1 })
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, binderId: String?, transaction: Transaction?): Intent {
            val intent = Intent(context, NewEnvelopeActivity::class.java)
            intent.putExtra("binder_id", binderId)
            intent.putExtra("transaction_id", transaction?.id)
            return intent
        }
    }
}
