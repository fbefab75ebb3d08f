/*
 * Shows one service request's files in a list. onCreate unwraps the "UserBinderVO" argument into a
 * UserBinder, creates the presenter and initialises it with that binder. onViewCreated sets the
 * toolbar title from the binder and installs a FileListAdapter, then attaches to the presenter,
 * which starts loading. The three show methods hand presenter results to the adapter and do
 * nothing while the adapter does not yet exist.
 */
package app.binder.feed;

import app.model2.UserBinder;
import parcel.ParcelUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

import app.model2.Binder2;
import app.model2.Document2;

import mvp.MvpFragment;

public class ServiceRequestFragment extends MvpFragment<ServiceRequestPresenter> implements ServiceRequestView {

    /**
     * Matches the fragment tag the list adapter uses when it shows this page.
     */
    public static final String TAG = "k";

    private UserBinder userBinder;
    private RecyclerView recyclerView;
    private FileListAdapter adapter;

    @Override
    public void showRefreshed(List<Document2> items) {
        if (adapter != null) {
            adapter.refreshItems(items);
        }
    }

    @Override
    public void showAppended(List<Document2> items) {
        if (adapter != null) {
            adapter.appendItems(items);
        }
    }

    @Override
    public void showLoaded(List<Document2> items) {
        if (adapter != null) {
            adapter.loadItems(items);
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        UserBinderVO vo = ParcelUtil.unwrap(getArguments().getParcelable("UserBinderVO"));
        // Without the argument, userBinder stays null and is passed on as null.
        if (vo != null) {
            userBinder = vo.toUserBinder();
        }
        presenter = new ServiceRequestPresenterImpl();
        presenter.init(userBinder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        rootView = inflater.inflate(LayoutRes.fragment_sr_files, container, false);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the hosting activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        super.onViewCreated(v, saved);
        Toolbar toolbar = v.findViewById(ViewIds2.toolbar);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        if (act != null) {
            act.setSupportActionBar(toolbar);
            ActionBar ab = act.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(app.util2.BinderUtil.getMeetTitle(userBinder));
                setHasOptionsMenu(true);
            }
        }

        recyclerView = v.findViewById(ViewIds2.attachments);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FileListAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // Attaching comes last so that results reach an adapter that already exists.
        presenter.attachView(this);
    }
}
