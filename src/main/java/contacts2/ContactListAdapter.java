/*
 * Backs a RecyclerView whose first row is a search box, whose second row is an invite button, and
 * whose remaining rows show the entries of a contact list. Rows from position 2 onward map to list
 * index position minus 2. The adapter works on the list it is given rather than a copy, so
 * additions and removals show up for every holder of that list. A single enabled flag, set through
 * setItemsEnabled, controls the search box, the invite row and each row's action button. Typed
 * search text is kept in a field, so it survives rebinding and is reported to the search listener.
 */
package contacts2;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import app.call.util.SessionUtils;
import app.interactor.MyProfileInteractorImpl;
import app.model2.User;
import app.model2.UserTeam;
import app.util2.DisplayNameUtils;
import contact.ContactInfo;
import core.AppContext;
import dialog.AlertDialogBuilder;
import feature.FeatureToggles;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Lets the adapter's owner react to a removed row and to a tap on the invite row.
     */
    public interface ContactActionListener {
        void onContactRemoved(ContactInfo contact);
        void onMembersSelected(List<ContactInfo> items);
    }

    protected Context context;
    /**
     * Shared with the caller; the adapter changes it in addContacts and removeContact.
     */
    protected List<ContactInfo> contacts;
    private ContactActionListener listener;

    /**
     * Holds the text last typed or set, which bindSearch writes back into a rebound search row.
     */
    private String searchText;
    /**
     * A one-time flag: the next bind of the search row requests focus and then clears it.
     */
    private boolean focusRequested;
    private ContactPickerHost.SearchListener searchListener;
    /**
     * The adapter-wide enabled state; ContactHolder declares its own field with the same name, so
     * the holder reads this one through ContactListAdapter.this.
     */
    private boolean selectable = true;

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_INVITE = 2;
    private static final int TYPE_CONTACT = 3;

    /**
     * Sorts active contacts first, then by display name in lower case.
     */
    private Comparator<ContactInfo> sortComparator = (lhs, rhs) -> compareContacts(lhs, rhs);

    public ContactListAdapter(Context context, List<ContactInfo> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getItemCount() {
        // A null list still leaves the two fixed rows, so the count is at least 2; three contacts
        // give 5 rows.
        int base = contacts != null ? contacts.size() : 0;
        return 2 + base;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type depends only on position: the header and invite rows are fixed, and every
        // other position is a contact.
        if (position == 0) return TYPE_HEADER;
        if (position == 1) return TYPE_INVITE;
        return TYPE_CONTACT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchHolder) {
            bindSearch((SearchHolder) holder);
        } else if (holder instanceof InviteHolder) {
            updateInviteHeader((InviteHolder) holder);
        } else if (holder instanceof ContactHolder) {
            // Subtracts the two fixed rows, so position 4 binds contacts.get(2).
            updateContactHolder((ContactHolder) holder, this.contacts, position - 2);
        }
    }

    private void updateContactHolder(ContactHolder holder, List<ContactInfo> contacts, int position) {
        final ContactInfo contact = contacts.get(position);
        holder.bindContact(contact, position);
    }

    private void updateInviteHeader(InviteHolder holder) {
        // The invite row is both dimmed and made unclickable while items are disabled.
        holder.inviteView.setEnabled(selectable);
        holder.inviteView.setClickable(selectable);
    }

    private void bindSearch(SearchHolder holder) {
        // The hint text depends on whether the organization from the profile interactor is an
        // enterprise one.
        int hintRes = MyProfileInteractorImpl.getInstance().getOrganization().isEnterprise() ? StringRes.searchHintEnterprise : StringRes.searchHint;
        holder.searchLayout.setHint(AppContext.getString(hintRes));

        // Puts back text kept from before the rebind and moves the cursor to its end; an empty
        // value leaves the field as it is.
        if (!TextUtils.isEmpty(searchText)) {
            holder.searchInput.setText(searchText);
            holder.searchInput.setSelection(searchText.length());
        }

        // The flag is cleared so that focus is requested only on the first bind after it is set.
        if (focusRequested) {
            holder.searchInput.requestFocus();
            focusRequested = false;
        }

        // Holders are reused, so the watcher from the previous bind is removed first; without
        // this, each rebind would add another watcher and every edit would fire all of them.
        holder.searchInput.removeTextChangedListener(holder.searchWatcher);
        holder.searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                searchText = s.toString();
                if (searchListener != null) {
                    // Search counts as active only when the text is non-empty after trimming, so
                    // typing "  " reports false.
                    searchListener.onSearchActiveChanged(s.toString().trim().length() > 0);
                }
            }
        };
        holder.searchInput.addTextChangedListener(holder.searchWatcher);
            holder.searchLayout.setEnabled(selectable);
        }

    private static int compareContacts(ContactInfo c1, ContactInfo c2) {
        // An active contact sorts before an inactive one whatever the names are, for example
        // active "Zed" before inactive "Amy".
        if (c1.isActive() != c2.isActive()) return c1.isActive() ? -1 : 1;
        return c1.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase());
    }

    public void setFocusRequested(boolean v) { this.focusRequested = v; }

    public void setSearchText(String text) {
        this.searchText = text;
        // Rebinds only row 0 so that bindSearch writes the new text into the field.
        notifyItemChanged(0);
        if (searchListener != null) {
            // Reports search as active regardless of the text passed in.
            searchListener.onSearchActiveChanged(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View contactInfo = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemSearchHeader, parent, false);
            return new SearchHolder(contactInfo);
        }
        if (viewType == TYPE_INVITE) {
            View contactInfo = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemInviteMembers, parent, false);
            return new InviteHolder(contactInfo);
        }
        View contactInfo = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemContact, parent, false);
        return new ContactHolder(contactInfo);
    }

    /**
     * Holds the header row's views; searchWatcher remembers the listener added on the last bind so
     * that it can be removed on the next one.
     */
    class SearchHolder extends RecyclerView.ViewHolder {
        private TextInputLayout searchLayout;
        private TextInputEditText searchInput;
        private TextWatcher searchWatcher;

        public SearchHolder(View itemView) {
            super(itemView);
            searchLayout = itemView.findViewById(ViewIds2.searchInputLayout);
            searchInput = itemView.findViewById(ViewIds2.searchInput);
        }
    }

    class InviteHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView inviteView;

        public InviteHolder(View itemView) {
            super(itemView);
            inviteView = itemView.findViewById(ViewIds2.inviteButton);
            inviteView.setOnClickListener(v -> onInviteClick(v));
        }

        private void onInviteClick(View view) {
            if (listener != null) {
                // Passes the adapter's own live list of contacts, not a copy.
                listener.onMembersSelected(contacts);
            }
        }
    }

    public void addContacts(List<ContactInfo> newContacts) {
        if (this.contacts != null) {
            // Appends and then sorts, so new contacts are merged into active-first, name order
            // rather than added at the end; when the list is null nothing is added, but a refresh
            // is still requested.
            this.contacts.addAll(newContacts);
            Collections.sort(this.contacts, sortComparator);
        }
        notifyDataSetChanged();
    }

    public List<ContactInfo> getContacts() {
        return this.contacts;
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean hasInactiveUser() {
        if (this.contacts != null) {
            for (ContactInfo contact : this.contacts) {
                Object contactObject = contact.getObject();
                // Only entries backed by a User are checked; team entries never count as inactive.
                if (contactObject instanceof User && ((User) contactObject).isInactive())
                    return true;
            }
        }
        return false;
    }

    public void setItemsEnabled(boolean enabled) {
        this.selectable = enabled;
        // Rebinds every row, including both fixed rows, so each one picks up the new enabled
        // state.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setListener(ContactActionListener listener) {
        this.listener = listener;
    }

    public void setSearchListener(ContactPickerHost.SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * Binds one contact row, either a User or a UserTeam, and handles removing it through the
     * row's action button.
     */
    public class ContactHolder extends RecyclerView.ViewHolder {
        MXCoverView cover;
        TextView nameView;
        TextView detailView;
        ImageView verifiedIcon;
        ImageView actionButton;
        View divider;
        /**
         * Both flags stay false when the single-argument constructor is used, as
         * onCreateViewHolder does, so the adapter-wide flag alone enables the button and active
         * contacts cannot be removed.
         */
        private boolean selectable;
        private boolean removable;

        public ContactHolder(View itemView) {
            this(itemView, false, false);
        }

        public ContactHolder(View itemView, boolean selectable, boolean removable) {
            super(itemView);
            this.selectable = selectable;
            cover = itemView.findViewById(ViewIds2.cover);
            nameView = itemView.findViewById(ViewIds2.nameText);
            detailView = itemView.findViewById(ViewIds2.detailText);
            verifiedIcon = itemView.findViewById(ViewIds2.verifiedIcon);
            actionButton = itemView.findViewById(ViewIds2.actionButton);
            this.removable = removable;
            divider = itemView.findViewById(ViewIds2.divider);
        }

        private void onRemoveClick(final ContactInfo contact, View view) {
            removeContact(contact);
        }

        private void showRemoveConfirm() {
            final AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setTitle(StringRes.cannotRemoveMember).setNegativeButton(StringRes.close, null);
            builder.show();
        }

        private void removeContact(final ContactInfo contact) {
            // An active contact that is not removable stays in the list and only triggers a
            // dialog; any other contact is removed from the shared list and reported to the
            // listener.
            if (contact.isActive() && !removable) {
                showRemoveConfirm();
            } else {
                // Removes the contact from the list the adapter shares with its caller, then
                // redraws every row because all positions after it move.
                contacts.remove(contact);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onContactRemoved(contact);
                }
            }
        }

        public void bindContact(final ContactInfo contact, int position) {
            this.bindContact(contact, position, false);
        }

        /**
         * Views are reused, so every branch sets or clears each drawable, visibility and text it
         * touches; otherwise a previous contact's badge or detail could stay on the row.
         */
        public void bindContact(final ContactInfo contact, int position, boolean selectAll) {
            final Object contactObject = contact.getObject();
            if (contactObject instanceof User) {
                final User user = (User) contactObject;
                // Copies the contact's position onto the user before the cover is drawn.
                user.setPosition(contact.getPosition());
                ParticipantViewBinder.showItemWithSelf(this.cover, user, true);
                this.nameView.setText(DisplayNameUtils.getContactName(user));
                // Shows the name badge with 4 dp of padding for users whose session is
                // unsupported, and clears both otherwise.
                if (SessionUtils.isUnsupportedSession(user)) {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.nameBadge, 0, 0, 0);
                    this.nameView.setCompoundDrawablePadding(FragmentNavigator.dpToPx(context, 4.0F));
                } else {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.nameView.setCompoundDrawablePadding(0);
                }
                // An inactive user always shows the inactive label; any other user shows the
                // session label, and the detail line is hidden when that label is empty.
                if (user.isInactive()) {
                    detailView.setVisibility(View.VISIBLE);
                    detailView.setText(StringRes.inactiveUser);
                } else {
                    String status = SessionUtils.getSessionLabel(user);
                    if (!TextUtils.isEmpty(status)) {
                        detailView.setVisibility(View.VISIBLE);
                        detailView.setText(status);
                    } else {
                        detailView.setVisibility(View.GONE);
                    }
                }
                // The verified icon appears only when the profile interactor reports active, the
                // user's org id differs from the own org id, the feature flag is on, and the
                // layout has the icon.
                if (MyProfileInteractorImpl.getInstance().isActive() && !user.getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())
                        && FeatureToggles.getInstance().isEnabled(FeatureFlags.showVerifiedIcon) && verifiedIcon != null) {
                    verifiedIcon.setVisibility(View.VISIBLE);
                } else if (verifiedIcon != null) {
                    verifiedIcon.setVisibility(View.GONE);
                }
            } else if (contactObject instanceof UserTeam) {
                final UserTeam userTeam = (UserTeam) contactObject;
                ParticipantViewBinder.showResourceCover(this.cover, userTeam);
                this.nameView.setText(userTeam.getGroupName());
                if(SessionUtils.isNotifiableItem(userTeam)) {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.nameBadge, 0, 0, 0);
                    this.nameView.setCompoundDrawablePadding(FragmentNavigator.dpToPx(context, 4.0F));
                } else {
                    this.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.nameView.setCompoundDrawablePadding(0);
                }
                if (verifiedIcon != null) {
                    verifiedIcon.setVisibility(View.GONE);
                }
                this.detailView.setVisibility(View.VISIBLE);
                // Uses the broadcast plural when the group type is 20 and the team plural
                // otherwise, with the member count as both the quantity and the format argument.
                this.detailView.setText(context.getResources()
                        .getQuantityString(userTeam.getGroupType() == 20
                                        ? PluralsRes.broadcastMembers
                                        : PluralsRes.teamMembers,
                                userTeam.getMemberCount(), userTeam.getMemberCount()));
            }
            // The button works when either the adapter-wide flag or the holder's own flag allows
            // it.
            if (ContactListAdapter.this.selectable || selectable) {
                actionButton.setImageAlpha(255);
                actionButton.setClickable(true);
                actionButton.setOnClickListener(v -> this.onRemoveClick(contact, v));
            } else {
                actionButton.setClickable(false);
                // Disabled buttons are drawn at 40% alpha, 255 * 0.4 = 102; the click listener
                // from an earlier bind stays attached but does not fire while the button is not
                // clickable.
                actionButton.setImageAlpha((int) (255 * 0.4f));
            }
            // The two-argument bindContact passes false, so rows bound by the adapter hide the
            // divider.
            this.divider.setVisibility(selectAll ? View.VISIBLE : View.GONE);
        }
    }
}
