package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import app.interactor.BinderPageServiceImpl;
import app.interactor.ResultCallback;
import app.model2.BinderPage;
import parcel.ParcelUtil;

/**
 * Who may edit a page: its "editor_type", 0 when every member may edit it (the switch on),
 * 1 when only its owner may. The switch changes it on the server (UPDATE_PAGE editor_type).
 */
public class EditableByActivity extends AppCompatActivity {
    private static final String TAG = "EditableByActivity";

    public static Intent createIntent(Context context, BinderPage page) {
        BinderPageVO vo = new BinderPageVO();
        vo.copyFrom(page);
        Intent intent = new Intent(context, EditableByActivity.class);
        intent.putExtra("BinderPageVO", ParcelUtil.wrap(vo));
        intent.putExtra("editor_type", page.getEditorType());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BinderPageVO vo = ParcelUtil.unwrap(getIntent().getParcelableExtra("BinderPageVO"));
        if (vo == null) {
            finish();
            return;
        }
        BinderPage page = new BinderPage();
        page.setObjectId(vo.getObjectId());
        page.setItemId(vo.getItemId());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        SwitchCompat everyone = new SwitchCompat(this);
        everyone.setText(R.string.Edit);
        everyone.setChecked(getIntent().getIntExtra("editor_type", 0) == 0);
        everyone.setOnCheckedChangeListener((button, checked) -> save(page, checked ? 0 : 1));
        root.addView(everyone);
        setContentView(root);
    }

    private void save(BinderPage page, int editorType) {
        new BinderPageServiceImpl().updatePage(page, "editor_type", editorType, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "save: editor_type={}", editorType);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "save: errorCode={}, message={}", errorCode, message);
            }
        });
    }
}
