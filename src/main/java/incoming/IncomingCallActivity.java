/*
 * createIntent packs the CallRecord as an extra, and onCreate reads it back. Without a record the
 * screen finishes at once; otherwise it shows the caller's name and wires the two buttons. Accept
 * forwards every extra of the intent to the live meet and closes the ring screen.
 */
package incoming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.common.Navigator;

import app.res.LayoutRes;
import app.res.ViewIds2;
import call.CallRecord;

/**
 * The ring screen of an incoming one-to-one call: the caller's name, accept (opens the call's live
 * meeting) and decline (closes the screen).
 */
public class IncomingCallActivity extends AppCompatActivity {
    private static final String EXTRA_CALL = "call_record";
    private CallRecord call;

    public static Intent createIntent(Context context, CallRecord call) {
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra(EXTRA_CALL, call);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        call = getIntent().getParcelableExtra(EXTRA_CALL);
        if (call == null) {
            // Without a record the screen closes before any layout is set.
            finish();
            return;
        }
        setContentView(LayoutRes.incomingCallActivity);
        ((TextView) findViewById(ViewIds2.incoming_caller_name)).setText(call.getDisplayName());
        findViewById(ViewIds2.incoming_accept).setOnClickListener(v -> {
            // The whole extras bundle, including the record, is forwarded to the live meet.
            Navigator.navigateToCallLiveMeet(this, call, getIntent().getExtras());
            finish();
        });
        findViewById(ViewIds2.incoming_decline).setOnClickListener(v -> finish());
    }
}
