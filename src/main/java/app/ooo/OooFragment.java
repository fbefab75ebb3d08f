/*
 * Implements an Android screen for editing an out-of-office setting: an on/off switch, either a
 * date range or a recurring weekend range, a message picked from a list, and a backup user. When
 * the view is created, the fragment attaches itself to a presenter and copies the current
 * ChatConfig into a working OooData. The first showProgress call saves a snapshot of that data.
 * Each edit handler compares its field with the snapshot and sets or clears one bit in
 * changedFlags, and any set bit enables the save action. Saving sends either the date range or the
 * weekend range through presenter.updatePresence, or only reloads when the switch is off.
 */
package app.ooo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseFragment;
import app.color.ThemeColors;
import core.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.model2.ChatConfig;
import app.model2.User;
import app.picker.DatePickerDialog;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;
import theme.ThemeManager;
import app.util2.DateFormatter;
import app.workspace.MepCoreManager;

import com.belrazo.binder.ui.action.ActionState;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import contact.ContactInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The presenter holds this fragment as its view from onViewCreated until onDestroyView, and
 * reports back through the overridden view methods below.
 */
public class OooFragment extends BaseFragment implements PresenceListView {
    private static final String TAG = "o";
    private SwitchCompat oooSwitch;
    private View oooSettingsView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView backupUserLabel;
    private TextView backupUserErrorView;
    private TextView addBackupUserView;
    private MXBackupUserItemView backupUserView;
    private RadioButton selectDateRb;
    private RadioButton selectWeekendRb;
    private MenuItem saveMenuItem;
    /**
     * Working values being edited: showPresenceInfo replaces this object, the handlers change it,
     * and submit reads it.
     */
    private OooData oooData;
    // Bit flags for the edited parts (1 dates, 2 message, 4 switch, 8 backup user, 0x10 date mode);
    // the save button is enabled while any flag is set.
    private int changedFlags = 0;
    /**
     * Stays null until the first showProgress call, which copies oooData with the resolved message
     * position; the message, backup user and date-mode flags are all judged against this copy.
     */
    private OooData initialOooData;
    /**
     * Boxed so that null means the baseline is not yet recorded; the switch listener sets no flag
     * while it is null.
     */
    private Boolean initialChecked;

    /**
     * Host callbacks: close() triggers onClose, a message click triggers onDeleteMessage, and the
     * remove view triggers onRemove.
     */
    interface OooActionListener {
        void onClose();

        void onDeleteMessage(Presence oooMessage);

        void onRemove();
    }

    private static final class OooData {
        String title;
        String backupUserId;
        long startTime = 0;
        long endTime = 0;
        /**
         * -1 means no stored position, so showProgress looks up the message by title and text
         * instead.
         */
        int index = -1;
        String message = "";
        /**
         * Holds the weekend start and end in milliseconds and always has two slots; a first slot
         * above zero marks recurring mode in showPresenceInfo and onDateRadioChecked.
         */
        long[] recurringDateRange = new long[2];

        @Override
        public String toString() {
            return "OOOData{" + "startTime=" + this.startTime + ", endTime=" + this.endTime + ", index=" + this.index + ", title='" + this.title + '\'' + ", message='" + this.message + '\'' + ", backupUserId='" + this.backupUserId + '\'' + ", recurringDateRange=[" + this.recurringDateRange[0] + ", " + this.recurringDateRange[1] + "]" + '}';
        }

        /**
         * Copies the range into a new array, so later writes to the working copy's array never
         * reach the snapshot.
         */
        static OooData copyOf(OooData oooData) {
            OooData copy = new OooData();
            copy.startTime = oooData.startTime;
            copy.endTime = oooData.endTime;
            copy.index = oooData.index;
            copy.title = oooData.title;
            copy.message = oooData.message;
            copy.backupUserId = oooData.backupUserId;
            copy.recurringDateRange = Arrays.copyOf(oooData.recurringDateRange, copy.recurringDateRange.length);
            return copy;
        }

        /**
         * Arrays.copyOf pads the config's range with zeros up to two slots, or truncates it, so
         * the invariant of two slots holds.
         */
        static OooData fromPresence(ChatConfig chatConfig) {
            OooData oooData = new OooData();
            oooData.startTime = chatConfig.getOooStartTime();
            oooData.endTime = chatConfig.getOooEndTime();
            PresenceInteractor.MessageData messageData = chatConfig.getOooMessage();
            oooData.index = messageData.index;
            oooData.title = messageData.title;
            oooData.message = messageData.message;
            oooData.backupUserId = chatConfig.getOooBackupUserId();
            oooData.recurringDateRange = Arrays.copyOf(chatConfig.getOooDetail().getRecurringDateRange(), oooData.recurringDateRange.length);
            return oooData;
        }
    }

    /**
     * Enables the menu item's action view rather than the item itself, and does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    private void updateSaveButtonState() {
        MenuItem menuItem = this.saveMenuItem;
        if (menuItem != null) {
            (menuItem.getActionView()).setEnabled(this.changedFlags != 0);
        }
    }

    /**
     * A null on either side counts as changed. With an empty title or message, an empty message
     * counts as unchanged, and otherwise only the message text is compared; for example, title ""
     * and message "Away" match any item whose message is "Away". With both filled in, the title
     * and the message must both match.
     */
    private boolean isMessageChanged(OooData oooData, Presence oooMessage) {
        boolean changed = true;
        if (oooData == null || oooMessage == null) {
            return true;
        }
        if (TextUtils.isEmpty(oooData.title) || TextUtils.isEmpty(oooData.message)) {
            if (TextUtils.isEmpty(oooData.message)) {
                return false;
            }
            if (oooData.message.equals(oooMessage.message)) {
                changed = false;
            }
            return changed;
        }

        changed = !oooData.title.equals(oooMessage.title) || !oooData.message.equals(oooMessage.message);
        return changed;
    }

    /**
     * Bit 4 is set only while the switch differs from initialChecked. Turning it on shows the
     * settings, fills in the dates and rebuilds the message list; turning it off hides the
     * settings and any backup-user error.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            boolean changed = initialChecked != null && initialChecked.booleanValue() != isChecked;
            if (changed) {
                changedFlags |= 4;
            } else {
                changedFlags &= ~4;
            }
            updateSaveButtonState();
            Log.d(TAG, "onCheckedChanged: mOOOData={}", oooData);
            if (isChecked) {
                OooFragment.this.oooSettingsView.setVisibility(View.VISIBLE);
                OooFragment.this.updateDateViews();
                OooFragment.this.showProgress();
                return;
            }
            oooSettingsView.setVisibility(View.GONE);
            backupUserErrorView.setVisibility(View.GONE);
        }
    };

    private final MessageAdapter.Callback messageCallback = new MessageAdapter.Callback() {
        @Override
        public void onSelectionChanged(int previousIndex, int selectedIndex) {
            int messageChanged = 0;
            Presence currentItem = OooFragment.this.messageAdapter.getSelectedMessage();
            // The message counts as unchanged only if a snapshot exists, its index equals the new
            // selection, and the selected item's text matches. With no snapshot,
            // isMessageChanged(null, …) returns true, so bit 2 is set.
            if ((initialOooData == null || initialOooData.index == selectedIndex) && !isMessageChanged(initialOooData, currentItem))
                messageChanged = 0;
            else
                messageChanged = 1;
            changedFlags = (messageChanged != 0 ? (changedFlags | 2) : (changedFlags & ~2));
            updateSaveButtonState();
        }

        @Override
        public void onDeleteClicked(Presence oooMessage) {
            showDeleteConfirm(oooMessage);
        }

        // A tap on a message is passed to the host as onDeleteMessage; the delete icon goes to the
        // confirmation dialog instead.
        @Override
        public void onMessageClicked(Presence oooMessage) {
            if (actionListener != null) {
                actionListener.onDeleteMessage(oooMessage);
            }
        }
    };

    private OooActionListener actionListener;
    /**
     * The config is read once when the fragment is constructed, and the same object backs the
     * presenter and showPresenceInfo.
     */
    private final ChatConfig presenceInfo = MyProfileInteractorImpl.getInstance().getOrganization();
    private final PresenceListPresenter presenter = new BinderListener(presenceInfo);
    /**
     * Field initializers run in source order, so messageCallback is already assigned when the
     * adapter is built here.
     */
    private MessageAdapter messageAdapter = new MessageAdapter(this.messageCallback);

    /**
     * A null user clears the id to "" and shows the add button again. Bit 8 tracks whether the id
     * differs from the snapshot; TextUtils.equals treats "" and null as different, and no flag is
     * set before a snapshot exists.
     */
    @Override
    public void showUser(User user) {
        Log.d(TAG, "updateBackupUserInfoView: userObject={}", user);
        if (user != null) {
            this.oooData.backupUserId = user.getUserId();
            this.addBackupUserView.setVisibility(View.GONE);
            this.backupUserView.setVisibility(View.VISIBLE);
            this.backupUserView.setRemoveButtonOnClickListener(v -> onBackupUserRemoveClicked(v));
            this.backupUserView.setUser(user, true);
        } else {
            this.oooData.backupUserId = "";
            this.addBackupUserView.setVisibility(View.VISIBLE);
            this.backupUserView.setVisibility(View.GONE);
        }
        Log.d(TAG, "updateBackupUserInfoView: mInitialOOOData={}", this.initialOooData);
        boolean changed = (this.initialOooData != null && !TextUtils.equals((CharSequence) this.initialOooData.backupUserId, (CharSequence) this.oooData.backupUserId));
        Log.d(TAG, "updateBackupUserInfoView: changed={}", changed);
        this.backupUserErrorView.setVisibility(View.GONE);
        // -9 is ~8, so this clears only bit 8.
        this.changedFlags = (changed ? (this.changedFlags | 8) : (this.changedFlags & -9));
        Log.d(TAG, "updateBackupUserInfoView: mOOODataChangedFlag={}", this.changedFlags);
        updateSaveButtonState();
    }

    private void onBackupUserRemoveClicked( View view) {
        showUser(null);
    }

    /**
     * The picked contact comes back in onActivityResult under request code 256.
     */
    private void onAddBackupUserClicked( View v) {
        Intent intent = SelectUserActivity.newIntent(getContext(), 24, 1);
        startActivityForResult(intent, 256);
    }

    private void onRemoveClicked( View v) {
        if (this.actionListener != null) {
            this.actionListener.onRemove();
        }
    }
    void setActionListener(OooActionListener oooActionListener) {
        this.actionListener = oooActionListener;
    }

    /**
     * The picker opens on the later of the stored start and now, so a past start is never
     * preselected.
     */
    private void onStartDateClicked(View v) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Math.max(this.oooData.startTime, System.currentTimeMillis()));
        showDatePicker(true, calendar);
    }

    /**
     * Opens on the latest of start, now and the stored end, so the preselected end is never before
     * the start.
     */
    private void onEndDateClicked(View v) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Math.max(Math.max(this.oooData.startTime, System.currentTimeMillis()), this.oooData.endTime));
        showDatePicker(false, calendar);
    }

    private void onSaveClicked( View v) {
        submit();
    }
    /**
     * With no arguments the fragment runs in normal mode.
     */
    private boolean isEmbeddable() {
        if (this.getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Reacts only to becoming checked, and unchecks the weekend option by hand. Bit 0x10 is set
     * when the snapshot was in weekend mode; otherwise the mask 0xf clears it.
     */
    private void onDateRadioChecked( CompoundButton buttonView, boolean isChecked) {
        Log.v(TAG, "mSelectDateRb is checked: {}", isChecked);
        if (isChecked) {
            this.selectWeekendRb.setChecked(false);
            Log.v(TAG, "mInitialOOOData={}", this.initialOooData);
            boolean changed = this.initialOooData != null && this.initialOooData.recurringDateRange[0] > 0L;
            this.changedFlags = (!changed ? this.changedFlags & 0xf : this.changedFlags | 0x10);
            this.updateSaveButtonState();
            this.updateDateViews();
        }
    }

    /**
     * A required but empty backup user stops the save and shows the error. In date mode the range
     * is sent as zeros; in weekend mode the start and end times are sent as zeros instead. With
     * the switch off, no update is sent and the presences are only reloaded.
     */
    private void submit() {
        if (oooSwitch.isChecked()) {
            boolean backupUserRequired = MepCoreManager.getInstance().getGroupManager().getOrgConfig().isBackupUserRequired();
            if (backupUserRequired && TextUtils.isEmpty((CharSequence) this.oooData.backupUserId)) {
                backupUserErrorView.setText(StringRes.aE);
                backupUserErrorView.setVisibility(View.VISIBLE);
                return;
            }
            // Swaps the save view for a progress layout; FAILED or any later state rebuilds the
            // menu through invalidateOptionsMenu.
            updateActionState(ActionState.COMMITTING);

            if (selectDateRb.isChecked()) {
                presenter.updatePresence( oooData.startTime, oooData.endTime, new long[2], messageAdapter.getSelectedMessage(), oooData.backupUserId);
            } else {
                presenter.updatePresence(0, 0, oooData.recurringDateRange, messageAdapter.getSelectedMessage(), oooData.backupUserId);
            }
        } else {
            updateActionState(ActionState.COMMITTING);
            presenter.loadPresences();
        }
    }

    /**
     * Builds Saturday 00:00:00.000 to Sunday 23:59:59.000 of the Monday-first week that contains
     * today, so on a Sunday the range starts the day before. Monday-first weeks keep Sunday after
     * Saturday when one day is added.
     */
    private void onWeekendRadioChecked( CompoundButton buttonView, boolean isChecked) {
        Log.v(TAG, "mSelectWeekendRb is checked: {}", isChecked);
        if (isChecked) {
            this.selectDateRb.setChecked(false);
            Calendar helper = Calendar.getInstance();
            helper.setFirstDayOfWeek(Calendar.MONDAY);
            helper.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            helper.set(Calendar.HOUR_OF_DAY, 0);
            helper.set(Calendar.MINUTE, 0);
            helper.set(Calendar.SECOND, 0);
            helper.set(Calendar.MILLISECOND, 0);
            this.oooData.recurringDateRange[0] = helper.getTimeInMillis();
            helper.add(Calendar.DAY_OF_WEEK, 1);
            helper.set(Calendar.HOUR_OF_DAY, 23);
            helper.set(Calendar.MINUTE, 59);
            helper.set(Calendar.SECOND, 59);
            helper.set(Calendar.MILLISECOND, 0);
            this.oooData.recurringDateRange[1] = helper.getTimeInMillis();

            Log.v(TAG, "mInitialOOOData={}", this.initialOooData);

            // Bit 0x10 is set when there is no snapshot or the snapshot had no weekend range,
            // meaning the mode changed.
            boolean changed = this.initialOooData == null || this.initialOooData.recurringDateRange[0] == 0L;
            this.changedFlags = (!changed ? this.changedFlags & 0xf : this.changedFlags | 0x10);
            this.updateSaveButtonState();
        }
    }

    /**
     * The start picker cannot go before now, and the end picker cannot go before the later of now
     * and the start. Only the end picker gets a neutral button. The listener writes into the same
     * calendar that was passed in.
     */
    private void showDatePicker(final boolean startDate, final Calendar calendar) {
        Context context = this.getContext();
        if (context == null) {
            return;
        }
        DatePickerDialog.Builder builder = new DatePickerDialog.Builder(context);
        Calendar minCalendar = Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        currentTime = Math.max(currentTime, this.oooData.startTime);
        minCalendar.setTimeInMillis(startDate ? System.currentTimeMillis() : currentTime);
        builder.setMode(1);
        builder.setAccentColor(ThemeColors.getColor(this.getContext(), ColorRes.p, 0));
        builder.setPositiveButton(AppContext.getString(StringRes.yk).toUpperCase(), null);
        builder.setNegativeButton(AppContext.getString(StringRes.j4).toUpperCase(), null);
        builder.setMinDate(minCalendar);
        builder.setSelectedDate(calendar);
        builder.setTitle(AppContext.getString(StringRes.tp));
        builder.setNeutralButton(startDate ? null : AppContext.getString(StringRes.H4).toUpperCase(), null);
        builder.setOnDateSetListener((year, month, dayOfMonth, validDate) -> onDateSelected(calendar, startDate, year, month, dayOfMonth, validDate));
        builder.show();
    }

    /**
     * Bit 1 is set on every callback, even when the same date is picked again. Starts are stored
     * at 00:00:01 and ends at 23:59:59, so picking 10 to 12 covers both days fully. A callback
     * with an invalid date clears the end date.
     */
    private void onDateSelected(Calendar calendar, boolean isStartDate, int year, int month, int day, boolean validDate) {
        this.changedFlags |= 1;
        this.updateSaveButtonState();
        if (validDate) {
            calendar.set(year, month, day);
            if (isStartDate) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 0);
                this.oooData.startTime = calendar.getTimeInMillis();
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 0);
                this.oooData.endTime = calendar.getTimeInMillis();
            }
        } else {
            this.oooData.endTime = 0L;
        }
        this.updateDateViews();
    }

    /**
     * The message is bundled under "entity" so onDialogResult can rebuild it after the dialog
     * closes.
     */
    private void showDeleteConfirm(Presence message) {
        Context context = this.getContext();
        if (context == null || message == null) {
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setTitle(StringRes.h7);
        builder.setMessage(StringRes.dz);
        builder.setPositiveButton(StringRes.b7, this, AppContext.getColor(ColorRes2.J));
        builder.setNegativeButton(StringRes.j4, this);
        Bundle bundle = new Bundle();
        bundle.putBundle("entity", message.toBundle());
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "delete_ooo_message");
    }
    /**
     * A zero start defaults to 00:00:01 today. An end before the start is cleared to 0, and a zero
     * end shows the placeholder text.
     */
    private void updateDateViews() {
        if (this.oooData.startTime == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 1);
            calendar.set(Calendar.MILLISECOND, 0);
            this.oooData.startTime = calendar.getTimeInMillis();
        }
        if (this.oooData.endTime > 0L && this.oooData.endTime < this.oooData.startTime) {
            this.oooData.endTime = 0L;
            this.endDateView.setText(StringRes.vk);
        }
        this.startDateView.setText(DateFormatter.formatDate(this.oooData.startTime));
        if (this.oooData.endTime > 0L) {
            this.endDateView.setText(DateFormatter.formatDate(this.oooData.endTime));
        } else {
            this.endDateView.setText(StringRes.vk);
        }
    }

    /**
     * COMMITTING only swaps the action view; every other state recreates the menu, which restores
     * the save text via onCreateOptionsMenu.
     */
    private void updateActionState(ActionState actionState) {
        switch (actionState) {
            case COMMITTING:
                if (this.saveMenuItem != null) {
                    this.saveMenuItem.setActionView(LayoutRes.jd);
                }
                return;
            case FAILED:
                if (this.getHostActivity() != null) {
                    this.getHostActivity().invalidateOptionsMenu();
                }
                return;
            default:
                if (this.getHostActivity() != null) {
                    this.getHostActivity().invalidateOptionsMenu();
                }
                return;
        }
    }

    /**
     * A presence status of 400 or a stored weekend range turns the switch on and clears the dates.
     * A start that is now or later turns it on and keeps the dates. Anything else turns it off and
     * clears the dates. Because the listeners are already attached, each setChecked call here runs
     * their handlers.
     */
    private void showPresenceInfo() {
        Log.d(TAG, "showPresenceInfo()");
        this.oooSwitch.setEnabled(true);
        this.oooData = OooData.fromPresence(this.presenceInfo);
        if (this.presenceInfo.getPresenceStatus() == 400 || this.oooData.recurringDateRange[0] > 0) {
            this.oooSwitch.setChecked(true);
            this.oooData.startTime = 0;
            this.oooData.endTime = 0;
        } else if (this.oooData.startTime >= System.currentTimeMillis()) {
            this.oooSwitch.setChecked(true);
        } else {
            this.oooData.startTime = 0;
            this.oooData.endTime = 0;
            this.oooSwitch.setChecked(false);
        }
        // The baseline is recorded only once, so a later reload does not reset it.
        if (this.initialChecked == null) {
            this.initialChecked = this.oooSwitch.isChecked();
        }
        Log.d(TAG, "showPresenceInfo: mOOOData={}", this.oooData);
        if (this.oooData.recurringDateRange[0] > 0) {
            this.selectWeekendRb.setChecked(true);
        } else {
            this.selectDateRb.setChecked(true);
        }
        // An empty id goes straight to the no-user state; otherwise the id is handed to the
        // presenter.
        if (TextUtils.isEmpty((CharSequence) this.oooData.backupUserId)) {
            showUser(null);
        } else {
            this.presenter.setCustomMessage(this.oooData.backupUserId);
        }
    }

    @Override
    public void close() {
        if (this.actionListener != null) {
            this.actionListener.onClose();
        }
    }

    /**
     * Prefers the root view's context, which in embeddable mode carries the themed wrapper.
     */
    @Override
    public Context getContext() {

        if (this.rootView != null) {
            return this.rootView.getContext();
        }
        return super.getContext();
    }

    @Override
    public void onDialogResult( LoadingDialog dialog) {
        super.onDialogResult(dialog);
        if ("delete_ooo_message".equals(dialog.getTag())) {
            // Rebuilds the message from the bundle that showDeleteConfirm stored.
            Presence oooMessage = Presence.fromBundle(dialog.getArguments().getBundle("entity"));
            this.presenter.removePresence(oooMessage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picks whose object is not a User are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 256) {
            // The extra is read without a null check, so RESULT_OK is expected to come with
            // contact data.
            ContactInfo contactInfo = (ContactInfo) data.getParcelableExtra("arg_contact_info");
            if (contactInfo.getObject() instanceof User) {
                this.showUser((User) contactInfo.getObject());
            }
        }
    }

    /**
     * Clears the menu before inflating so only this screen's items show. It runs again after each
     * invalidateOptionsMenu, and the last call re-applies the enabled state from changedFlags.
     */
    @Override
    public void onCreateOptionsMenu( Menu menu,  MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(MenuRes.O, menu);
        this.saveMenuItem = menu.findItem(ViewIds2.Rn);
        ActionTextView actionTextView = new ActionTextView(this.requireContext());
        actionTextView.setText(this.getString(StringRes.Vo));
        actionTextView.setOnClickListener(v -> onSaveClicked(v));
        this.saveMenuItem.setActionView( actionTextView);
        this.updateSaveButtonState();
    }

    /**
     * In embeddable mode, inflation goes through a ContextThemeWrapper using the ThemeManager
     * theme; the layout is the same in both modes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = this.requireContext();
        if (this.isEmbeddable()) {
            int themeRes = ThemeManager.getInstance().getThemeRes(this.requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            inflater = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes));
            this.rootView = inflater.inflate(LayoutRes.S8, container,
                    false);
            return this.rootView;
        }
        this.rootView = inflater.inflate(LayoutRes.S8, container, false);
        return this.rootView;
    }

    /**
     * The view is detached in onDestroyView, and the presenter is cleaned up only when the whole
     * fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView();
    }

    /**
     * The switch stays disabled until showPresenceInfo has loaded the config. The presenter is
     * attached and the listeners are wired before that call, so its setChecked calls reach the
     * handlers.
     */
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setHasOptionsMenu(true);

        this.oooSwitch = view.findViewById(ViewIds2.Y9);
        this.oooSwitch.setEnabled(false);
        this.oooSwitch.setOnCheckedChangeListener(this.switchListener);

        this.oooSettingsView = view.findViewById(ViewIds2.N9);
        this.oooSettingsView.setVisibility(View.GONE);
        this.startDateView = view.findViewById(ViewIds2.X9);

        view.findViewById(ViewIds2.W9).setOnClickListener(v -> onStartDateClicked(v));
        this.endDateView = view.findViewById(ViewIds2.P9);

        view.findViewById(ViewIds2.O9).setOnClickListener(v -> onEndDateClicked(v));
        RecyclerView recyclerView = view.findViewById(ViewIds2.T9);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(this.messageAdapter);
        view.findViewById(ViewIds2.Q9).setOnClickListener(v -> onRemoveClicked(v));

        this.backupUserLabel = view.findViewById(ViewIds2.FD);
        // Required backup users get an asterisk after the label.
        if (MepCoreManager.getInstance().getGroupManager().getOrgConfig().isBackupUserRequired()) {
            this.backupUserLabel.setText(String.format("%s*", this.backupUserLabel.getText().toString()));
        }

        this.backupUserErrorView = view.findViewById(ViewIds2.TD);
        this.addBackupUserView = view.findViewById(ViewIds2.GD);
        this.addBackupUserView.setOnClickListener(v -> onAddBackupUserClicked(v));
        this.backupUserView = view.findViewById(ViewIds2.z1);

        this.selectDateRb = view.findViewById(ViewIds2.Ys);
        this.selectWeekendRb = view.findViewById(ViewIds2.Zs);
        this.selectDateRb.setOnCheckedChangeListener((buttonView, isChecked) -> onDateRadioChecked(buttonView, isChecked));
        this.selectWeekendRb.setOnCheckedChangeListener((buttonView, isChecked) -> onWeekendRadioChecked(buttonView, isChecked));

        this.presenter.attachView(this);
        this.showPresenceInfo();
    }
    /**
     * Picks the message to select: the stored index if present, else the first entry matching
     * title and text (or text only when either is empty), else position 0. The first call also
     * fixes the snapshot.
     */
    @Override
    public void showProgress() {
        Log.d(TAG, "updateMessages()");

        int selectedIndex = 0;
        List<Presence> messageList = this.presenter.getPresences();
        if (this.oooData.index < 0) {
            // Look up the saved message; falls back to the first one when it is not in the list.
            if (TextUtils.isEmpty(oooData.title) || TextUtils.isEmpty(oooData.message)) {
                if (!TextUtils.isEmpty(oooData.message)) {
                    int i = 0;
                    for (Presence oooMessage : messageList) {
                        if (oooData.message.equals(oooMessage.message)) {
                            selectedIndex = i;
                            break;
                        }
                        i++;
                    }
                }
            } else {
                int i = 0;
                for (Presence oooMessage : messageList) {
                    if (this.oooData.title.equals(oooMessage.title) && this.oooData.message.equals(oooMessage.message)) {
                        selectedIndex = i;
                        break;
                    }
                    i++;
                }
            }
        } else {
            selectedIndex = oooData.index;
        }
        if (this.initialOooData == null) {
            this.initialOooData = OooData.copyOf(this.oooData);
            this.initialOooData.index = selectedIndex;
        }
        // Reads the list from the presenter a second time and hands it over with the selection.
        this.messageAdapter.setMessages(this.presenter.getPresences(), selectedIndex);
    }

    /**
     * Error code 3000 gets its own title and message; every other code shares one generic pair.
     */
    @Override
    public void showError(int errorCode) {
        Context context = this.getContext();
        if (context == null) {
            return;
        }

        this.updateActionState(ActionState.FAILED);
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        if (errorCode == 3000) {
            builder.setTitle(StringRes.lk);
            builder.setMessage(StringRes.Xl);
            builder.setConfirmButton(StringRes.yk, this);
        } else {
            builder.setTitle(StringRes.Aq);
            builder.setMessage(StringRes.gx);
            builder.setConfirmButton(StringRes.yk, this);
        }
        super.showDialog(builder.create(), "error");
    }

    /**
     * Presence change callbacks are ignored on this screen.
     */
    @Override
    public void onPresenceChanged(PresenceInteractor.PresenceData presenceData) {
    }
}
