/*
 * Shows a card for one user relation, read from the fragment arguments, with a button that starts
 * a conversation with that relation. onCreate unwraps the relation and builds the presenter.
 * onViewCreated fills in the cover, name, description and session label and then attaches itself
 * to the presenter, and onDestroyView detaches it. A debounced button press asks the presenter to
 * confirm the relation; a resulting binder is posted on EventBus, and a failure shows an alert.
 */
package app.workflow;

import parcel.ParcelUtil;

import app.event.ItemWrapper;
import app.model2.Binder2;
import app.model2.BinderInfo;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.call.util.SessionUtils;
import app.util2.DisplayNameUtils;
import app.workspace.MepCoreManager;

import mvp.MvpFragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import org.greenrobot.eventbus.EventBus;

public class StartConversationCardFragment extends MvpFragment<StartConversationCardPresenter> implements StartConversationCardView {
    private MXCoverView coverView;
    private TextView descriptionText;
    private TextView detailText;
    private TextView nameText;
    private Button actionButton = null;
    /**
     * Stays null when the arguments lack the UserRelationVO key, and is then handed as null to the
     * presenter and the view binders.
     */
    private BinderInfo userRelation = null;
    private StartConversationCardPresenter presenter = null;
    /**
     * Elapsed-realtime milliseconds of the last click that was accepted; ignored clicks do not
     * update it.
     */
    private long lastClickTime = 0;

    private static void doNothing() {
    }

    private void onStartClick(View view) {
        // Ignore clicks that come within one second of the last accepted one
        long jElapsedRealtime = SystemClock.elapsedRealtime();
        // Example: clicks at 5000 and 5600 ms give a gap of 600, so the second is ignored; a third
        // at 6100 is measured from 5000, giving 1100, and goes through.
        if (jElapsedRealtime - this.lastClickTime < 1000) {
            return;
        }
        this.lastClickTime = jElapsedRealtime;
        this.presenter.createConversation(this.userRelation);
    }

    @Override // app.workflow.StartConversationCardView
    public void showAlert() {
        // The button's action is the empty doNothing, so the dialog only informs the user.
        MXAlertDialog.showAlertDialog(getHostContext(), getString(StringRes.conversation_error_title), getString(StringRes.conversation_error_message), StringRes.dialog_button, () -> doNothing());
    }

    @Override // app.workflow.StartConversationCardView
    public void onBinderReady(Binder2 binder2) {
        // The binder is handed to EventBus subscribers instead of being handled in this fragment.
        EventBus.getDefault().post(new ItemWrapper(binder2));
    }

    @Override // mvp.MvpFragment, androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // getArguments() must not be null here, because it is dereferenced directly.
        if (getArguments().containsKey("UserRelationVO")) {
            this.userRelation = ((UserRelationVO) ParcelUtil.unwrap(getArguments().getParcelable("UserRelationVO"))).toUserRelation();
        }
        StartConversationCardPresenter startConversationCardPresenter = new StartConversationCardPresenter();
        this.presenter = startConversationCardPresenter;
        // setBinder also creates the presenter's interactor; without it, createConversation
        // returns immediately.
        startConversationCardPresenter.setBinder(this.userRelation);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with attachToRoot false, so the returned view is not added to viewGroup here.
        this.rootView = layoutInflater.inflate(LayoutRes.fragment_start_conversation_card, viewGroup, false);
        return this.rootView;
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.coverView = (MXCoverView) view.findViewById(ViewIds2.cover_view);
        this.nameText = (TextView) view.findViewById(ViewIds2.name_text);
        this.detailText = (TextView) view.findViewById(ViewIds2.detail_text);
        this.descriptionText = (TextView) view.findViewById(ViewIds2.description_text);
        Button button = (Button) view.findViewById(ViewIds2.start_button);
        this.actionButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                onStartClick(view2);
            }
        });
        ParticipantViewBinder.showItemWithSelf(this.coverView, this.userRelation, false);
        String fullName = DisplayNameUtils.getFullName(this.userRelation);
        this.nameText.setText(fullName);
        // The description string is formatted with the relation's full name and the current
        // organization's name.
        this.descriptionText.setText(getString(StringRes.start_conversation_description, fullName, MepCoreManager.getInstance().getGroupManager().getOrganization().getName()));
        String sessionLabel = SessionUtils.getSessionLabel(this.userRelation);
        this.detailText.setText(sessionLabel);
        // 8 and 0 are View.GONE and View.VISIBLE, so an empty label removes the detail line from
        // the layout.
        this.detailText.setVisibility(TextUtils.isEmpty(sessionLabel) ? 8 : 0);
        // Attached last, so presenter callbacks reach the view only after every widget is bound.
        this.presenter.attachView(this);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        // No view is attached from here on, so late presenter callbacks are dropped.
        this.presenter.attachView(null);
        super.onDestroyView();
    }
}
