/*
 * A screen that shows the details of one document passed in the fragment arguments. onCreate
 * converts the argument into a Document2 and hands it to a new presenter. onViewCreated sets up
 * the toolbar and looks up the views, then attaches this fragment, which makes the presenter call
 * back into showFileInfo at once. Client resources and other files differ in the title, name
 * source, visible rows and which timestamp is shown.
 */
package file.browser;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import app.model2.Board;
import app.model2.Document2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.util.MXKtxKt;

import mvp.MvpFragment;
import parcel.ParcelUtil;
import app.util2.DisplayNameUtils;
import app.util2.FilePermissions;
import app.util2.TimeFormatter;

public class FileInfoFragment extends MvpFragment<FileInfoPresenter> implements FileInfoView {
    private TextView nameText;
    private TextView typeText;
    private TextView sizeText;
    private TextView kindText;
    private TextView ownerText;
    private TextView dateText;
    private AppCompatTextView descriptionText;
    private LinearLayout detailsLayout;
    private TextView footerText;

    /**
     * Reads the parcel stored under "vo", unwraps it and converts it with toSignatureFile when
     * isSignFile is true, otherwise with toBinderFile. Returns null when there are no arguments or
     * the unwrapped value is null. Both onCreate and onViewCreated call it, so the unwrap and
     * conversion run each time.
     */
    private Document2 getFile() {
        if (getArguments() == null) {
            return null;
        }

        BinderFileVO file = (BinderFileVO) ParcelUtil.unwrap(getArguments().getParcelable("vo"));
        if (file != null) {
            return file.isSignFile() ? file.toSignatureFile() : file.toBinderFile();
        }
        return null;
    }

    private void onNavigateClick(View v) {
        FragmentNavigator.navigateUp(getNavigationTarget());
    }

    /**
     * Client resources show their display name, their description (only when it is non-empty) and
     * their update time. Other files show the name from FilePermissions, the creator row and their
     * creation time, with the description area hidden.
     */
    @Override
    public void showFileInfo(Document2 file) {
        nameText.setText(file.isClientResource() ? file.getDisplayName() : FilePermissions.getName(file));
        detailsLayout.setVisibility(file.isClientResource() && !TextUtils.isEmpty(file.getDescription()) ? View.VISIBLE : View.GONE);
        descriptionText.setText(file.getDescription());
        dateText.setVisibility(file.isClientResource() ? View.GONE : View.VISIBLE);
        ownerText.setVisibility(file.isClientResource() ? View.GONE : View.VISIBLE);
        // dateText holds the creator's short name, resolved against the file's board. With no
        // creator it is cleared, so text from an earlier call does not stay on screen.
        if (file.getCreator() != null) {
            Board board = new Board(file.getBoardId());
            dateText.setText(DisplayNameUtils.getUserShortNameForContext(file.getCreator(), board));
        } else {
            dateText.setText("");
        }

        // A null or empty type falls back to the noFileType string.
        String type = FilePermissions.getFileType(file);
        if (!TextUtils.isEmpty(type)) {
            typeText.setText(type);
        } else {
            typeText.setText(StringRes.noFileType);
        }
        // kindText labels the timestamp that sizeText shows on the next line: "updated" with
        // getUpdatedTime for client resources, "created" with getCreatedTime otherwise.
        kindText.setText(file.isClientResource() ? StringRes.labelUpdated : StringRes.labelCreated);

        sizeText.setText(TimeFormatter.format(file.isClientResource() ? file.getUpdatedTime() : file.getCreatedTime()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Document2 file = getFile();
        presenter = new FileInfoPresenterImpl();
        presenter.setFile(file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(LayoutRes.fileInfoFragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        // The title uses the same client-resource test as showFileInfo. The file-info title is
        // capitalized word by word.
        toolbar.setTitle(getFile().isClientResource() ? getString(StringRes.resourceInfoTitle) : MXKtxKt.capitalizeWords(getString(StringRes.fileInfoTitle)));
        toolbar.setNavigationIcon(DrawableIds.navigationBack);
        toolbar.setNavigationOnClickListener(this::onNavigateClick);

        nameText = view.findViewById(ViewIds2.nameText);
        detailsLayout = view.findViewById(ViewIds2.detailsLayout);
        descriptionText = view.findViewById(ViewIds2.descriptionText);
        ownerText = view.findViewById(ViewIds2.ownerText);
        dateText = view.findViewById(ViewIds2.dateText);
        typeText = view.findViewById(ViewIds2.typeText);
        sizeText = view.findViewById(ViewIds2.sizeText);
        kindText = view.findViewById(ViewIds2.kindText);
        footerText = view.findViewById(ViewIds2.footerText);
        // The footer is hidden on this screen, and nothing here makes it visible.
        footerText.setVisibility(View.GONE);
        // Must stay last: attachView calls showFileInfo immediately, and that needs every view
        // field above to be assigned.
        presenter.attachView(this);
    }

}
