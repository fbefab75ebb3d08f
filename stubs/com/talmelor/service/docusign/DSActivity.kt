// Stand-in for the e-signature provider module's DSActivity (outside code, not available here):
// the screen that starts a new envelope of the provider for a binder. BinderActionUtil.openDocuSign
// only builds its intent; this keeps the extras it is given and shows an empty container.
package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

class DSActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = android.R.id.content + 1 })
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, args: Bundle, binderId: String?): Intent {
            val intent = Intent(context, DSActivity::class.java)
            intent.putExtras(args)
            intent.putExtra("binder_id", binderId)
            return intent
        }
    }
}
