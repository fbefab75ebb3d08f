/*
 * Abstract fragment for transaction details. It creates a TransactionContract presenter and
 * answers the presenter's TransactionView callbacks by forwarding them to feedViewModel: step
 * changes refresh it, ID lists update or remove items, and loaded attachments are set on it. It
 * also sets up the toolbar and an options menu with a save-or-update-template item and, when
 * opened from tag 5, a view-in-conversation item. When flow data is ready, it tells the presenter
 * to register its observer, reload the transaction and fetch attachments, in that order.
 */
package app.action.api;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.res.AppRegistry;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.Navigator;

import java.util.List;

import app.actionobject.AbsFlowDetailsFragment;
import core.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BaseObject;
import app.model2.BinderReference;
import app.model2.FlowItem;
import app.model2.Transaction;

public abstract class TransactionFragment extends AbsFlowDetailsFragment<TransactionContract<TransactionView>, Transaction, FeedViewModel> implements TransactionView {
    public final static String fragmentTag = TransactionFragment.class.getSimpleName();

    /**
     * Public and assigned from outside this class; every forward to it is skipped while it is
     * null.
     */
    public FeedViewModel feedViewModel;

    /**
     * Reads 0 when there are no arguments or no "feed_sequence" key; the value is used when
     * opening the conversation.
     */
    private long getFeedSequence() {
        return getArguments() != null ? getArguments().getLong("feed_sequence", 0) : 0;
    }

    @Override
    protected void initExtraViews() {
        toolbar = (MaterialToolbar) findView(ViewIds2.toolbar);
        toolbar.setVisibility(shouldShowToolbar() ? View.VISIBLE : View.GONE);
        toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));
        setHasOptionsMenu(true);
        // The cast assumes the host is an AppCompatActivity.
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // From tag 5, the template item appears only when canCreateTransaction allows it, and the
        // conversation item always appears. Otherwise only the template item can appear.
        if (isStartedFromTag()) {
            if (canCreateTransaction()) {
                // The label depends on whether the transaction has a template ID yet: none gives
                // save, one gives update.
                String title = getString(TextUtils.isEmpty(baseObject.getTemplateId())
                        ? StringRes.save_as_template : StringRes.update_template);
                menu.add(0, 1026,
                        2, title);
            }
            menu.add(0, 1023,
                    3, StringRes.view_in_conversation);
        } else if (canCreateTransaction()) {
            String title = getString(TextUtils.isEmpty(baseObject.getTemplateId())
                    ? StringRes.save_as_template : StringRes.update_template);
            menu.add(0, 1026,
                    2, title);
        }
        if (menu.size() == 0) {
            getHostActivity().closeOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getHostActivity().finish();
        } else if (itemId == 1026) {
            if (presenter != null) {
                // true when there is no template ID yet, matching the save label chosen in
                // onCreateOptionsMenu.
                boolean empty = TextUtils.isEmpty(baseObject.getTemplateId());
                presenter.updatePinStatus("transaction",
                        baseObject.getId(),
                        empty);
            }
        } else if (itemId == 1023) {
            AppRegistry.openConversation(baseObject.getBinderId(), getFeedSequence(), null);
        }
        // Every item, handled or not, also goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application-wide cache, not just this screen's data.
        AppContext.getInstance().getCache().clear();
    }

    protected boolean isStartedFromTag() {
        // True only when "arg_start_from_tag" is present and equals 5.
        return getArguments() != null && getArguments().containsKey("arg_start_from_tag")
                && getArguments().getInt("arg_start_from_tag") == 5;
    }

    private void onNavigationClicked(View view) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    @Override
    public void onSelectionChanged(BaseObject item, boolean fromUser) {
        Navigator.navigateToAttachmentsPageView(getHostActivity(), binder,
                baseObject, item, null, true,
                true, false, isStartedFromTag(), true);
    }

    @Override
    public void onRefreshState() {
        if (baseObject != null && toolbar != null) {
            toolbar.setTitle(baseObject.getTitle());
        }
    }

    @Override
    protected void onCreateContextMenu2(ContextMenu menu, View v,
                                           ContextMenu.ContextMenuInfo menuInfo) {
    }

    public boolean canCreateTransaction() {
        // isTypeOne binders never allow it. Pin editor type 0 always allows it. Otherwise the
        // organization's template setting decides, and that path also applies when binder is null.
        if (binder != null && binder.isTypeOne()) {
            return false;
        }
        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getOrganization().isTemplateEnabled();
    }

    @Override
    protected TransactionContract<TransactionView> createPresenter() {
        return new TransactionContract<>();
    }

    @Override
    public void onHeaderChanged() {
        if (getHostActivity() == null) {
            return;
        }
        // Redraws only adapter position 0, the header row; skipped once the fragment has no host
        // activity.
        if (adapter != null) {
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onDeletedIds(List<Long> updatedList) {
        if (feedViewModel != null) {
            feedViewModel.removeItems(updatedList);
        }
    }

    @Override
    public void onUpdatedIds(List<Long> updatedList) {
        if (feedViewModel != null) {
            feedViewModel.updateItems(updatedList);
        }
    }

    @Override
    public void onStepsChanged(List<Transaction.TransactionStep> steps) {
        if (feedViewModel != null) {
            feedViewModel.refresh();
        }
    }

    @Override
    public void onStepsAdded(List<Transaction.TransactionStep> steps) {
        if (feedViewModel != null) {
            feedViewModel.refresh();
        }
    }

    @Override
    public void onStepsSubmitted(List<Transaction.TransactionStep> steps) {
        if (feedViewModel != null) {
            feedViewModel.refresh();
        }
    }

    @Override
    public void onAttachmentsLoaded(List<BinderReference> items) {
        if (feedViewModel != null) {
            feedViewModel.setAttachments(items);
        }
    }

    @Override
    public void onFlowDataReady(FlowItem object) {
        super.onFlowDataReady(object);
        // The presenter registers its content listener before it reloads the transaction and
        // fetches attachments.
        if (presenter != null) {
            presenter.registerObserver();
            presenter.reloadTransaction();
            presenter.fetchFlowAttachments();
        }
    }
}
