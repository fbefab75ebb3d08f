package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepwl.R;

import app.model2.BinderPage;
import parcel.ParcelUtil;

/**
 * Who may edit a page: its "editor_type", 0 when every member may edit it (the switch on),
 * 1 when only its owner may. The switch changes it on the server (UPDATE_PAGE editor_type).
 */
public class EditableByActivity extends PageSwitchActivity {

    public static Intent createIntent(Context context, BinderPage page) {
        BinderPageVO vo = new BinderPageVO();
        vo.copyFrom(page);
        Intent intent = new Intent(context, EditableByActivity.class);
        intent.putExtra("BinderPageVO", ParcelUtil.wrap(vo));
        intent.putExtra("editor_type", page.getEditorType());
        return intent;
    }

    @Override
    protected int label() {
        return R.string.Edit;
    }

    @Override
    protected boolean initiallyOn() {
        return getIntent().getIntExtra("editor_type", 0) == 0;
    }

    @Override
    protected void onSwitched(boolean on) {
        save("editor_type", on ? 0 : 1);
    }
}
