/*
 * Shows details of the current meeting, namely owner, formatted meet id, meeting name and an info
 * row, and shares them as a toast. onViewCreated sets up the toolbar with a back arrow, binds the
 * views and reads the current board from MeetManager. It finishes the host activity when there is
 * none, and that board is then used by the info row and the share text. The share button fetches
 * the meeting's references and builds a message from the first selected one and the board's
 * password. An empty, null or failed fetch falls back to MeetManager's cached references.
 */
package com.belrazo.binder.ui.meet;

import core.AppContext;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.call.util.MeetUtil;
import app.model2.Board;
import app.model2.Reference;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.workspace.MepCoreManager;
import app.interactor.Callback;

import app.util.StringUtils;
import com.belrazo.binder.ui.util.UIHelper;

import base.BaseFragment;

import java.util.Iterator;
import java.util.List;

public class MeetDetailsFragment extends BaseFragment implements View.OnClickListener {

    public MeetDetailsFragment() {
    }

    /**
     * The format strings take their arguments in different orders: the password-only string gets
     * the password then the name, while the link strings get the name, the meet id, the title and
     * URL joined by a space, and the time zone.
     */
    private void showShareMessage(List<Reference> list) {
        String message = MeetManager.getInstance().getMeetName();
        Iterator<Reference> iterator;
        Reference ref = null;
        // the first selected reference, if any
        if(list != null) {
            for(iterator = list.iterator(); iterator.hasNext();) {
                Reference next = iterator.next();
                if(next.isSelected()) {
                    ref = next;
                    break;
                }
            }
        }

        // hasPassword is true only when the board needs a password and holds a non-empty one.
        boolean hasPassword;
        // The null check on meetSession happens here, so the password cases below only read it
        // once it is known to be non-null.
        if(meetSession != null && meetSession.isPasswordRequired() && !StringUtils.isEmpty(meetSession.getPassword()))
            hasPassword = true;
        else
            hasPassword = false;
        // Four cases: link and password, password only, link only. With neither, message keeps the plain
        // meet name from above.
        if(ref != null && hasPassword)
            message = String.format(AppContext.getString(StringRes.shareMeetWithPasswordAndLink), MeetManager.getInstance().getMeetName(), meetSession.getPassword(), MeetManager.getInstance().getMeetId(), (new StringBuilder()).append(ref.getTitle()).append(" ").append(ref.getUrl()).toString(), AppContext.getInstance().getTimeZone());
        else
        if(ref == null && hasPassword)
            message = String.format(AppContext.getString(StringRes.shareMeetWithPassword), meetSession.getPassword(), MeetManager.getInstance().getMeetName());
        else
        if(ref != null && !hasPassword)
            message = String.format(AppContext.getString(StringRes.shareMeetWithLink), MeetManager.getInstance().getMeetName(), MeetManager.getInstance().getMeetId(), (new StringBuilder()).append(ref.getTitle()).append(" ").append(ref.getUrl()).toString(), AppContext.getInstance().getTimeZone());
        // TextUtils.isEmpty is true for null and for an empty string, so with no link, no password
        // and an empty meet name no toast appears.
        if(!TextUtils.isEmpty(message))
            UIHelper.showToast(AppContext.getContext(), message);
    }

    /**
     * Delete permission is checked first. A user who may both delete and edit sees the meet info
     * label and value, not the password. meetSession must be non-null, which onViewCreated ensures
     * before calling this.
     */
    private void updateInfoLayout() {
        if(MeetUtil.canDeleteMeet(meetSession.getUserBoard())) {
            infoLayout.setVisibility(View.VISIBLE);
            labelText.setText(getResources().getString(StringRes.meetInfoLabel));
            valueText.setText(getResources().getString(StringRes.meetInfoValue));
        } else
        if(MeetUtil.canEditMeet(meetSession.getUserBoard())) {
            infoLayout.setVisibility(View.VISIBLE);
            labelText.setText(getResources().getString(StringRes.meetPasswordLabel));
            valueText.setText(meetSession.getPassword());
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the share button uses this listener, so the clicked view is not checked; the meet
        // id is read at click time.
        MeetManager.getInstance().fetchReferences(MeetManager.getInstance().getMeetId(), new Callback<List<Reference>>() {
            @Override
            public void onSuccess(List<Reference> list) {
                // An empty list is treated like a failed fetch and the cached references are used.
                if(list != null && list.size() > 0)
                    showShareMessage(list);
                else
                    showShareMessage(MeetManager.getInstance().getReferences());
            }

            @Override
            public void onError(int errorCode, String message) {
                showShareMessage(MeetManager.getInstance().getReferences());
            }
        });
    }

    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle bundle) {
        // The inflated view is also kept in the inherited rootView field.
        return rootView = inflater.inflate(LayoutRes.meetDetailsFragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        // The activity is finished, but super is still called and its result is returned either
        // way.
        if(itemId == android.R.id.home)
            getHostActivity().finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        toolbar = (Toolbar)view.findViewById(ViewIds2.toolbar);
        // A null host skips the toolbar setup, while a host that is not an AppCompatActivity
        // throws ClassCastException here.
        androidx.appcompat.app.AppCompatActivity appcompatactivity = (androidx.appcompat.app.AppCompatActivity)getHostActivity();
        if(appcompatactivity != null) {
            appcompatactivity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionbar = appcompatactivity.getSupportActionBar();
            if(actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeAsUpIndicator(DrawableIds.backIcon);
                // Fragment options callbacks, including the home arrow handled in
                // onOptionsItemSelected, are only requested when an action bar exists.
                setHasOptionsMenu(true);
                actionbar.setTitle(MeetManager.getInstance().getToolbarTitle());
            }
        }
        nameText = (TextView)view.findViewById(ViewIds2.meetOwnerText);
        meetIdText = (TextView)view.findViewById(ViewIds2.meetIdText);
        labelText = (TextView)view.findViewById(ViewIds2.infoLabelText);
        valueText = (TextView)view.findViewById(ViewIds2.infoValueText);
        sessionLayout = (ConstraintLayout)view.findViewById(ViewIds2.sessionLayout);
        // The session section is shown only when the group settings allow meetings.
        sessionLayout.setVisibility(MepCoreManager.getInstance().getGroupManager().getSettings().isMeetAllowed() ? View.VISIBLE : View.GONE);
        statusText = (TextView)view.findViewById(ViewIds2.meetNameText);
        infoLayout = (LinearLayout)view.findViewById(ViewIds2.infoLayout);
        shareButton = (ImageView)view.findViewById(ViewIds2.shareButton);
        shareButton.setOnClickListener(this);
        // The meet id is formatted with the phone-number formatter and shown before the board is
        // checked.
        meetIdText.setText(BinderUtil.formatPhoneNumber(MeetManager.getInstance().getMeetId()));
        // A null board finishes the host activity; the owner, info and name views are then left
        // unset.
        meetSession = MeetManager.getInstance().getCurrentBoard();
        if(meetSession == null)
            getHostActivity().finish();
        else {
            nameText.setText(DisplayNameUtils.getUserDisplayName(meetSession.getOwner()));
            updateInfoLayout();
            statusText.setText(MeetManager.getInstance().getMeetName());
        }
    }

    private TextView nameText;
    private TextView meetIdText;
    private TextView labelText;
    private TextView valueText;
    private TextView statusText;
    private LinearLayout infoLayout;
    private Toolbar toolbar;
    private ImageView shareButton;
    /**
     * Set once in onViewCreated; both updateInfoLayout and the share text read it.
     */
    private Board meetSession;
    private ConstraintLayout sessionLayout;
}
