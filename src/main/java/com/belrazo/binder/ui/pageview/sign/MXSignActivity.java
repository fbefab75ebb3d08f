package com.belrazo.binder.ui.pageview.sign;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PageViewFragment;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;

import org.parceler.Parcels;

import java.io.File;

import app.R;
import app.attachment.FilePresenter;
import app.attachment.FileView;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Binder2;
import app.model2.BinderPage;

/**
 * The signing screen: a stack activity that shows the sign fragment it is given by name
 * (SignAction opens PageViewFragment in it with the binder, the sign file "BinderFileVO" and the
 * feed sequence) and starts the signer's signing on the sign file's first page. Under the pages:
 * the signer's saved signature and initials (FilePresenter's FileView): drawn on a pad and saved to
 * the profile (a new one replaces the old), or cleared; Sign adopts them into the signer's fields.
 */
public class MXSignActivity extends MXStackActivity implements FileView {
    private final FilePresenter presenter = new FilePresenter();
    private Binder2 signFile;
    private SignaturePadView pad;
    private ImageView mySignature;
    private EditText initialsInput;
    private boolean signingStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS);
        BinderFileVO fileVO = args != null && args.getParcelable(BinderFileVO.NAME) != null
                ? Parcels.unwrap(args.getParcelable(BinderFileVO.NAME)) : null;
        if (fileVO == null) {
            return;
        }
        signFile = fileVO.toSignatureFile();
        View panel = getLayoutInflater().inflate(R.layout.mx_sign_panel, null);
        addContentView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pad = panel.findViewById(R.id.signature_pad);
        mySignature = panel.findViewById(R.id.my_signature);
        initialsInput = panel.findViewById(R.id.initials_input);
        panel.findViewById(R.id.save_signature).setOnClickListener(v -> saveSignature());
        panel.findViewById(R.id.clear_signature).setOnClickListener(v ->
                MyProfileInteractorImpl.getInstance().loadMyProfile(refreshed()));
        panel.findViewById(R.id.save_initials).setOnClickListener(v -> saveInitials());
        panel.findViewById(R.id.clear_initials).setOnClickListener(v ->
                MyProfileInteractorImpl.getInstance().clearUserInitials(refreshed()));
        panel.findViewById(R.id.adopt_signature).setOnClickListener(v ->
                presenter.uploadFromPath(initialsInput.getText().toString(), 0, false));
        presenter.init(signFile);
        presenter.attachView(this);
        initialsInput.setText(presenter.getCurrentPath()); // my saved initials text
        presenter.getSignaturePath();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Fragment page = getCurrentFragment();
        BinderPage firstPage = signFile != null ? signFile.getFirstPage() : null;
        if (!signingStarted && page instanceof PageViewFragment && firstPage != null) {
            signingStarted = true;
            ((PageViewFragment) page).startMySignature(firstPage);
        }
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        presenter.release();
        super.onDestroy();
    }

    /** The drawing becomes my signature (UPDATE_ME_UPDATE_SIGNATURE); a saved one is replaced. */
    private void saveSignature() {
        File png = pad.save(new File(getCacheDir(), "signature_" + System.currentTimeMillis() + ".png"));
        if (png != null) {
            MyProfileInteractorImpl.getInstance().updateUserSignature(png.getAbsolutePath(), 0, refreshed());
        }
    }

    /** The drawing and the typed initials become my initials (UPDATE_ME_UPDATE_INITIALS). */
    private void saveInitials() {
        File png = pad.save(new File(getCacheDir(), "initials_" + System.currentTimeMillis() + ".png"));
        String text = initialsInput.getText().toString();
        if (png != null || !TextUtils.isEmpty(text)) {
            MyProfileInteractorImpl.getInstance().updateCredentials(png != null ? png.getAbsolutePath() : null, text, refreshed());
        }
    }

    /** After a save or clear: the pad is emptied and the saved signature shown again. */
    private ResultCallback<Void> refreshed() {
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                pad.clear();
                showSignaturePath(MyProfileInteractorImpl.getInstance().getName());
            }

            @Override
            public void onError(int errorCode, String message) {
                showError();
            }
        };
    }

    @Override
    public void showSignaturePath(String path) {
        boolean shown = !TextUtils.isEmpty(path) && new File(path).isFile();
        mySignature.setImageBitmap(shown ? BitmapFactory.decodeFile(path) : null);
        mySignature.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** My fields are signed: the sign bar counts them. */
    @Override
    public void finishUpload() {
        Fragment page = getCurrentFragment();
        if (page instanceof PageViewFragment) {
            ((PageViewFragment) page).onSignProgressUpdated(true);
        }
    }

    @Override
    public void showError() {
        FragmentNavigator.showToast(this, R.string.signature_field_save_failed);
    }

    @Override
    public void showDeleted() {
        finish();
    }

    @Override
    public void refreshList() {
        presenter.getSignaturePath();
    }

    @Override
    public void showTitle(String title) {
        setTitle(title);
    }

    @Override
    public void showPath(String path) {
    }

    @Override
    public void onSelectionChanged() {
    }
}
