/*
 * Shows the pages of one binder file and lets the user pick one. onCreate builds a Document2, or a
 * Binder2 for sign files, carrying only the item and object ids from the "vo" argument, and hands
 * it to a FilePreviewPresenterImpl. onViewCreated attaches the view, which makes the presenter
 * push the file's pages into the MultiPagesContainer. Tapping a page posts it on the EventBus and
 * closes the screen, and the confirm button also closes it.
 */
package binder.filepreview;

import parcel.ParcelUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.event.BusEvent;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Document2;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MultiPagesContainer;

import org.greenrobot.eventbus.EventBus;

import file.browser.PreviewCallbacks;

import java.util.List;

import base.BaseFragment;

public class FilePreviewFragment extends BaseFragment implements FilePreviewView, PreviewCallbacks.OnPreviewClickListener, View.OnClickListener {
    private FilePreviewPresenter presenter;
    private Document2 file;
    private MultiPagesContainer pagesContainer;

    private BinderFileVO getFileVo() {
        if (getArguments() == null) {
            return null;
        }

        // Returns null when there are no arguments; otherwise the "vo" parcelable is unwrapped by
        // ParcelUtil.
        return ParcelUtil.unwrap(getArguments().getParcelable("vo"));
    }

    @Override
    public void onPreviewClick(BinderPage page) {
        // The tapped page travels on the default EventBus with event code 169 before the screen is
        // finished.
        BusEvent evt = new BusEvent(page, 169);
        EventBus.getDefault().post(evt);
        FragmentNavigator.finish(getHostActivity());
    }

    @Override
    public void onPageChecked(BinderPage page, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {
        FragmentNavigator.finish(getHostActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new FilePreviewPresenterImpl();
        BinderFileVO fileVO = getFileVo();
        // Without a "vo" argument the file stays null and the presenter gets no model.
        // onViewCreated reads the file's name, so the argument is required.
        if (fileVO == null) {
            return;
        }

        if (fileVO.isSignFile()) {
            file = new Binder2();
        } else {
            file = new Document2();
        }
        file.setItemId(fileVO.getItemId());
        file.setObjectId(fileVO.getObjectId());
        presenter.setModel(file);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_file_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        toolbar.setTitle(file.getName());

        pagesContainer = view.findViewById(ViewIds2.pages_container);
        pagesContainer.setOnPreviewClickListener(this);

        // Must come after pagesContainer is set, because attachView calls setListItems at once.
        presenter.attachView(this);

        View confirmBtn = view.findViewById(ViewIds2.btn_confirm);
        confirmBtn.setOnClickListener(this);
    }

    private void onNavigationClick(View v) {
        // Back navigation goes through the host activity's back handling, while the confirm button
        // calls FragmentNavigator.finish instead.
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    @Override
    public void setListItems(List<BinderPage> list) {
        pagesContainer.setListItems(list);
    }

}
