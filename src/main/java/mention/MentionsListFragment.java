/*
 * Screen that lists the user's mentions and lets them open one, dismiss one, or dismiss all of
 * them. Data comes from MainViewModel through three LiveData streams: the mention pages,
 * single-dismiss results and dismiss-all results. Observers for these are attached in onStart and
 * removed in onStop, and each one maps a Resource status onto the progress indicator, the adapter
 * and alerts. The view model is created at the end of onViewCreated, so it exists before onStart
 * or the scroll listener touch it. Tapping a mention opens the chat, and MentionCallback finishes
 * the host activity on success or on a not-found error, queueing a dialog for the not-found case.
 */
package mention;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClientInternal;
import app.res.MepError;
import app.res.StringRes;
import mep.ViewIds;

import scroll.SlideListener;

import analytics.Analytics;
import core.AppContext;
import base.BaseFragment;
import app.color.ThemeColors;
import dialog.AlertDialogBuilder;
import divider.DividerDecoration;
import app.util2.ActivityAction;
import app.util2.ActivityWatcher;
import app.util2.ViewModelFactory;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import java.util.List;

import resource.Resource;

import app.interactor.Callback2;

public class MentionsListFragment extends BaseFragment {

    /**
     * Set in onViewCreated; onStart, the scroll listener and the observers read it without a null
     * check.
     */
    private MainViewModel viewModel;
    private MentionsAdapter mentionsAdapter;
    /**
     * Assigned only when the toolbar menu is built, so it can still be null while mentions arrive;
     * setDismissEnabled checks for that.
     */
    private Button dismissAllButton;
    private View emptyView;


    private ProgressBar progressBar;

    /**
     * REQUESTING shows the progress bar. COMPLETED and FAILED replace the list only when the data
     * is non-null and non-empty, so an empty or missing result leaves the current items in place
     * before the empty state is recomputed. LOAD_MORE_COMPLETED appends the page and leaves the
     * empty state as it is.
     */
    private final Observer<Resource<List<MentionFeedItem>>> mentionsObserver = new Observer<Resource<List<MentionFeedItem>>>() {
        @Override
        public void onChanged(Resource<List<MentionFeedItem>> resource) {
            if (resource == null) {
                return;
            }

            Resource.ResourceStatus status = resource.getStatus();


            if (status == Resource.ResourceStatus.REQUESTING) {
                progressBar.setVisibility(View.VISIBLE);

            } else if (status == Resource.ResourceStatus.COMPLETED || status == Resource.ResourceStatus.FAILED) {
                List<MentionFeedItem> data = resource.getData();
                if (data != null && !data.isEmpty()) {
                    // The paging's hasMore flag is read at the moment the result arrives and is
                    // handed to the adapter with the items.
                    mentionsAdapter.replaceMentions(data, viewModel.getPaging().hasMore());
                    mentionsAdapter.notifyDataSetChanged();
                }
                progressBar.setVisibility(View.GONE);
                updateEmptyState();
            } else if (status == Resource.ResourceStatus.LOAD_MORE_COMPLETED) {
                List<MentionFeedItem> data = resource.getData();
                mentionsAdapter.appendMentions(data, viewModel.getPaging().hasMore());
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Does nothing before the adapter exists; otherwise the empty view is shown and dismiss-all is
     * disabled exactly when the adapter holds no mentions.
     */
    private void updateEmptyState() {
        if (mentionsAdapter != null) {
            boolean hasItems = !mentionsAdapter.getMentions().isEmpty();
            if (emptyView != null) {
                emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
            }
            setDismissEnabled(hasItems);
        }
    }


    /**
     * Observer for single mention dismiss results.
     */
    private final Observer<Resource<MentionFeedItem>> actionObserver = new Observer<Resource<MentionFeedItem>>() {
        @Override
        public void onChanged(Resource<MentionFeedItem> resource) {
            if (resource == null) return;

            Resource.ResourceStatus status = resource.getStatus();

            if (status == Resource.ResourceStatus.REQUESTING) {
                showProgress();
            } else if (status == Resource.ResourceStatus.COMPLETED) {
                hideProgress();
                mentionsAdapter.removeMention(resource.getData());

                mentionsAdapter.notifyDataSetChanged();
                updateEmptyState();
            } else if (status == Resource.ResourceStatus.FAILED) {
                hideProgress();
                // Error code 3000 gets the default alert; every other failure code gets an OK
                // alert.
                if (resource.getErrorCode() == 3000) {
                    AndroidUtils.showAlertDefault(MentionsListFragment.this.getContext(), null);
                } else {
                    AndroidUtils.showOkAlert(MentionsListFragment.this.getContext(), null);
                }
            }
        }
    };

    /**
     * The toolbar becomes the action bar with an up arrow only in an AppCompatActivity, but the
     * navigation click is wired in every case and goes to the host's back handling.
     */
    private void setupToolbar(Activity activity, Toolbar toolbar) {
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);

            androidx.appcompat.app.ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

    }

    /**
     * Does nothing when there is no host activity, for example after the fragment has been
     * detached.
     */
    private void onBackClicked(View view) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    /**
     * Opens the chat from the mention's text and timestamp; the result comes back to
     * MentionCallback, which holds this fragment.
     */
    private void onMentionClicked(final MentionFeedItem item) {
        MepClientInternal.openChatShowingWarning(item.getText(), item.getTimestamp(), true, new MentionCallback(this));
        Analytics.getInstance().trackEvent("mention_list", "mention_item");
    }

    /**
     * On success the host activity is finished. On error only MEPObjectNotFoundError is handled;
     * every other error code leaves the screen as it is with no message.
     */
    static class MentionCallback implements Callback2<Void> {

        final MentionsListFragment fragment;

        MentionCallback(MentionsListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(Void unused) {
            if (fragment.getHostActivity() != null) {
                fragment.getHostActivity().finish();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == MepError.MEPObjectNotFoundError.getErrorCode()) {
                // The dialog action is queued before the host finishes. When ActivityWatcher runs
                // it, the dialog is built on the Activity it is given, not on this fragment's
                // host.
                ActivityWatcher.getInstance().addAction(new MentionDialogAction(this));
                if (fragment.getHostActivity() != null) {
                    fragment.getHostActivity().finish();
                }
            }
        }

        static class MentionDialogAction extends ActivityAction {

            final MentionCallback callback;

            MentionDialogAction(MentionCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run(Activity activity) {
                // showErrorDialog uses only the passed context and AppContext strings, so it does
                // not need this fragment to still be attached.
                callback.fragment.showErrorDialog(activity);
            }
        }
    }

    /**
     * Adds a single Dismiss entry for every long-pressed row; the view and menu info are not used
     * here.
     */
    private static void addContextMenuItems(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, DISMISS_ACTION, 0, StringRes.dismiss);
    }

    /**
     * Shared item id, linking the entry added in addContextMenuItems to the check in
     * onContextItemSelected.
     */
    private static final int DISMISS_ACTION = 1;

    /**
     * The menu info's position indexes the adapter to find the mention, and the view model handles
     * the dismiss, with the result arriving in actionObserver; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int actionId = item.getItemId();
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (actionId == DISMISS_ACTION && menuInfo != null) {
            final MentionFeedItem mention = mentionsAdapter.getMention(menuInfo.position);
            viewModel.dismissMention(mention);
            Analytics.getInstance().trackEvent("mention_list", "dismiss_item");
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void onConfirmDismissAll(DialogInterface ignored, int clicked) {
        viewModel.dismissAll();
    }

    /**
     * Dismissing all happens only when the colored positive button is tapped; the negative button
     * has no listener and just closes the dialog.
     */
    private void showDismissAllDialog(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(StringRes.dismiss_all_title)
                .setMessage(StringRes.dismiss_all_message)
                .setPositiveButton(AndroidUtils.colorize(getString(StringRes.dismiss_all),
                                ThemeColors.getThemeColor(requireContext(), ColorRes.dismiss_all_text, 0)),
                        (dialog, which) -> onConfirmDismissAll(dialog, which))
                .setNegativeButton(StringRes.cancel, null);
        builder.show();
    }

    /**
     * Shows the dialog for a chat that could not be found.
     */
    final void showErrorDialog(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(AppContext.getString(StringRes.not_found_title))
                .setMessage(AppContext.getString(StringRes.not_found_message))
                .setNegativeButton(StringRes.dismiss, null)
                .show();
    }

    /**
     * Enables or disables the "Dismiss All" button in the toolbar menu.
     */
    private void setDismissEnabled(boolean enable) {
        if (dismissAllButton != null) {
            dismissAllButton.setEnabled(enable);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_mentions, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each start reloads the first page and marks mentions as read. The mentions observer is
     * registered before the load so its states are delivered here, and each observer registered
     * here is removed in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewModel.getMentionsLiveData().observe(this, mentionsObserver);
        viewModel.loadMentions(false);
        viewModel.markAsRead();
        viewModel.getActionLiveData().observe(this, actionObserver);
        viewModel.getDismissAllLiveData().observe(this, dismissAllObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.getMentionsLiveData().removeObserver(mentionsObserver);
        viewModel.getActionLiveData().removeObserver(actionObserver);
        viewModel.getDismissAllLiveData().removeObserver(dismissAllObserver);
    }

    /**
     * Observer for "Dismiss All" bulk action results.
     */
    private final Observer<Resource<Boolean>> dismissAllObserver = new Observer<Resource<Boolean>>() {
        @Override
        public void onChanged(Resource<Boolean> res) {
            if (res == null) return;
            Resource.ResourceStatus status = res.getStatus();
            if (status == Resource.ResourceStatus.REQUESTING) {
                showProgress();
                setDismissEnabled(false);
            } else if (status == Resource.ResourceStatus.COMPLETED) {
                hideProgress();
                mentionsAdapter.clear();
                mentionsAdapter.notifyDataSetChanged();
                updateEmptyState();
            } else if (status == Resource.ResourceStatus.FAILED) {
                hideProgress();
                setDismissEnabled(true);
                // As in actionObserver, code 3000 shows the default alert and any other code shows
                // an OK alert.
                if (res.getErrorCode() == 3000) {
                    AndroidUtils.showAlertDefault(MentionsListFragment.this.getContext(), null);
                } else {
                    AndroidUtils.showOkAlert(MentionsListFragment.this.getContext(), null);
                }
            }
        }
    };

    /**
     * Initializes the fragment UI, adapter, toolbar menu and view model.
     *
     * @param rootView           The fragment's root view.
     * @param savedInstanceState The fragment's previously saved state.
     */
    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        Toolbar toolbar = rootView.findViewById(ViewIds.toolbar);
        setupToolbar(getHostActivity(), toolbar);

        RecyclerView recyclerView = rootView.findViewById(ViewIds.recycler_view);

        // Row taps are routed back to onMentionClicked through the adapter's click lambda.
        mentionsAdapter = new MentionsAdapter(item -> onMentionClicked(item));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Setup divider
        final DividerDecoration dividerDecorator = new DividerDecoration(requireContext(), 1);
        // Inset and thickness are given in dp and converted to pixels for the current screen.
        dividerDecorator.setInset(FragmentNavigator.dpToPx(getContext(), 24));
        dividerDecorator.setThickness(FragmentNavigator.dpToPx(getContext(), 0.5f));
        dividerDecorator.setDividerColor(ThemeColors.getViewColor(recyclerView, ColorRes.divider));
        recyclerView.addItemDecoration(dividerDecorator);
        recyclerView.setOnCreateContextMenuListener((menu, view, info) -> addContextMenuItems(menu, view, info));
        // When the list is scrolled to its last position the next page is requested, unless a
        // request is already in flight, so resting at the bottom does not start overlapping loads.
        recyclerView.addOnScrollListener(new SlideListener() {
            @Override
            public void onSlideToLastPosition() {
                Log.v("MentionsListFragment", "onSlideToLastPosition()");
                Resource.ResourceStatus status = viewModel.getMentionsLiveData().getValue().getStatus();

                // Load the next page when scrolled to the end
                if (status != Resource.ResourceStatus.REQUESTING) {
                    viewModel.loadMentions(true);
                }
            }
        });
        recyclerView.setAdapter(mentionsAdapter);

        // Initialize UI components
        progressBar = rootView.findViewById(ViewIds.progress_bar);
        emptyView = rootView.findViewById(ViewIds.empty_view);

        // Modern MenuProvider setup with lifecycle awareness
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(MenuRes.menu_mentions, menu);

                View dismissAllMenuItemView = menu.findItem(ViewIds.action_dismiss_all).getActionView();
                dismissAllButton = dismissAllMenuItemView.findViewById(ViewIds.btn_dismiss_all);
                dismissAllButton.setText(StringRes.dismiss_all);
                dismissAllButton.setOnClickListener(v -> onDismissAllClicked(v));

                if (mentionsAdapter != null) {
                    setDismissEnabled(!mentionsAdapter.getMentions().isEmpty());
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves item selection to others, because the dismiss-all tap
                // goes through the button's own click listener instead.
                return false;
            }

            private void onDismissAllClicked(final View v) {
                // Ask for confirmation before dismissing all mentions
                Analytics.getInstance().trackEvent("mention_list", "dismiss_all");
                showDismissAllDialog(MentionsListFragment.this.getContext());
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        // Initialize View Model
        viewModel = new ViewModelProvider(MentionsListFragment.this, ViewModelFactory.create(AppContext.getInstance().getSession())).get(MainViewModel.class);
    }

}
