/*
 * Rebuilds a minimal page from the extra that holds only its object and item ids, then shows a
 * single switch whose label and starting state come from the subclass. Each toggle calls
 * onSwitched, and subclasses call save to send one key and value through BinderPageServiceImpl;
 * the result is only logged.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.util.Log;

import app.interactor.BinderPageServiceImpl;
import app.interactor.ResultCallback;
import app.model2.BinderPage;
import parcel.ParcelUtil;

/**
 * A page setting shown as one switch: the page comes from the "BinderPageVO" extra, and each
 * change is saved on the server with UPDATE_PAGE under the key that the subclass names.
 */
abstract class PageSwitchActivity extends AppCompatActivity {
    private static final String TAG = "PageSwitchActivity";

    private BinderPage page;

    protected abstract int label();

    protected abstract boolean initiallyOn();

    protected abstract void onSwitched(boolean on);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra, or one that unwraps to null, the activity closes and returns before any
        // view is built, leaving page null.
        BinderPageVO vo = ParcelUtil.unwrap(getIntent().getParcelableExtra("BinderPageVO"));
        if (vo == null) {
            finish();
            return;
        }
        page = new BinderPage();
        page.setObjectId(vo.getObjectId());
        page.setItemId(vo.getItemId());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        SwitchCompat toggle = new SwitchCompat(this);
        toggle.setText(label());
        toggle.setChecked(initiallyOn());
        // The listener is set after setChecked, so the starting state does not fire onSwitched or
        // a save.
        toggle.setOnCheckedChangeListener((button, checked) -> onSwitched(checked));
        root.addView(toggle);
        setContentView(root);
    }

    protected void save(String key, Object value) {
        // One request per change, with no retry; on error the switch keeps its new position while
        // the server keeps the old value.
        new BinderPageServiceImpl().updatePage(page, key, value, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "save: {}={}", key, value);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "save: errorCode={}, message={}", errorCode, message);
            }
        });
    }
}
