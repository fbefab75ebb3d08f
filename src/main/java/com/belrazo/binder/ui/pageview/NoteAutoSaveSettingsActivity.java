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

import org.json.JSONObject;


import app.interactor.BinderPageServiceImpl;
import app.interactor.ResultCallback;
import app.model2.BinderPage;
import parcel.ParcelUtil;

/**
 * Whether a note page saves itself as it is edited (its page tag "auto_save_note": on unless
 * "0"). The switch changes the tag on the server (UPDATE_PAGE page_tags).
 */
public class NoteAutoSaveSettingsActivity extends AppCompatActivity {
    private static final String TAG = "NoteAutoSaveSettings";

    public static Intent createIntent(Context context, BinderPage page) {
        BinderPageVO vo = new BinderPageVO();
        vo.copyFrom(page);
        Intent intent = new Intent(context, NoteAutoSaveSettingsActivity.class);
        intent.putExtra("BinderPageVO", ParcelUtil.wrap(vo));
        intent.putExtra("page_tags", new JSONObject(page.getPageTags()).toString());
        intent.putExtra("auto_save_note", page.isAutoSaveNote());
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
        SwitchCompat autoSave = new SwitchCompat(this);
        autoSave.setText(R.string.Save);
        autoSave.setChecked(getIntent().getBooleanExtra("auto_save_note", true));
        autoSave.setOnCheckedChangeListener((button, checked) -> save(page, checked));
        root.addView(autoSave);
        setContentView(root);
    }

    private void save(BinderPage page, boolean autoSave) {
        JSONObject tags;
        try {
            tags = new JSONObject(getIntent().getStringExtra("page_tags"));
            tags.put("auto_save_note", autoSave ? "1" : "0");
        } catch (Exception e) {
            Log.e(TAG, "save: ", e);
            return;
        }
        getIntent().putExtra("page_tags", tags.toString());
        new BinderPageServiceImpl().updatePage(page, "page_tags", tags.toString(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "save: auto_save_note={}", autoSave);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "save: errorCode={}, message={}", errorCode, message);
            }
        });
    }
}
