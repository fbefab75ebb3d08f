package app.util2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import layer.LayerHolder;
import app.interactor.ResultCallback;
import app.model2.BoardUser;
import app.model2.Bot;
import app.model2.OrgUser;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;
import androidx.collection.ArrayMap;
import app.util3.ListUtils;
import app.workspace.MepCoreManager;
import app.res.FeatureFlags;

public class MemberListUtils {
    public static final String TAG = "R0";

    /**
     * Order to sort members by:
     * Active members first, deactivated members last.
     * Sort by name in case of tie-breaker.
     */
    private static final Comparator<Object> memberOrder = new Comparator<Object>() {

        // Types other than User and Bot sort as "", so they come first among members with the same
        // status.
        private String sortName(Object notNull) {
            String name = "";
            if (notNull instanceof User) {
                name = DisplayNameUtils.getFullName((User) notNull);
            } else if (notNull instanceof Bot) {
                name = ((Bot) notNull).getName();
            }
            return name;
        }

        @Override
        public int compare(Object member1, Object member2) {

            // Only a User can be deactivated. Anything else counts as active.
            boolean active1 = !(member1 instanceof User && ((User) member1).isDeactivated());
            boolean active2 = !(member2 instanceof User && ((User) member2).isDeactivated());

            if (active1 == active2) { // same status, sort by name
                // Case-insensitive, so "alice" sorts before "Bob".
                return sortName(member1).compareToIgnoreCase(sortName(member2));
            }

            if (!active1) { // member1 is deactivated
                return 1;
            }

            return -1;
        }
    };

    /**
     * Rebuilds the holder from boardUsers2. It reuses the User objects already held with the same
     * ID, so their loaded state is kept.
     */
    public static void reloadBinderMembers(LayerHolder holder, List<BoardUser> boardUsers2) {

        if (holder == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }

        // An empty or null list returns before clear(), so the holder keeps its old items.
        if (ListUtils.isEmpty(boardUsers2)) {
            return;
        }

        boolean hasNewMember = false;
        // This must run before clear(), which empties the items it reads.
        Map<String, User> members = indexMembersById(holder);

        // Per-add notifications are suppressed, and a single notifyDataSetChanged follows the
        // sort.
        holder.setNotifyOnChange(false);

        holder.clear();
        for (BoardUser boardUser : boardUsers2) {
            boolean isNew = false;
            if (null == boardUser) continue;
            if (boardUser.isSignedInUser()) continue;
            if (boardUser.isHost()) continue;

            if (boardUser.isGroupType()) {
                isNew = bindMember(holder, members, boardUser);
            } else {
                isNew = boardUser.isSignedInUser() ? false : bindMember(holder, members, boardUser);
            }
            // Once a new member is found, the flag stays true.
            hasNewMember = hasNewMember ? true : isNew;
        }
        // always sort binder members
        holder.sort(memberOrder);

        holder.notifyDataSetChanged();

        // Status is queried only when some member had no stored copy. The query then covers every
        // User in the holder.
        if (hasNewMember) {
            refreshMemberStatus(holder);
        }
    }

    /**
     * Appends to the current items without clearing them. Null entries are removed from the
     * caller's list, so that list must support Iterator.remove.
     */
    public static void reloadBots(LayerHolder holder, List<Bot> bots) {
        if (holder == null) {
            Log.e(TAG, "reloadBots(), adapter is null");
            return;
        }

        if (bots == null || bots.isEmpty()) {
            return;
        }

        holder.setNotifyOnChange(false);

        for (Iterator<Bot> iter = bots.iterator(); iter.hasNext(); ) {
            Bot bot = iter.next();
            if (bot == null) {
                iter.remove();
                continue;
            }

            holder.add(bot);
        }

        // always sort binder members
        holder.sort(memberOrder);

        holder.notifyDataSetChanged();
    }

    /**
     * Appends the teams that may be mentioned to the current items (a team already listed, by id,
     * is not added twice), then sorts them as the members.
     */
    public static void addTeams(LayerHolder holder, List<BoardUser> teams) {
        if (holder == null) {
            Log.e(TAG, "addTeams(), adapter is null");
            return;
        }
        if (teams == null || teams.isEmpty()) {
            return;
        }
        Map<String, User> listed = indexMembersById(holder);
        holder.setNotifyOnChange(false);
        for (BoardUser team : teams) {
            if (team != null && !listed.containsKey(team.getId())) {
                holder.add(team);
            }
        }
        holder.sort(memberOrder);
        holder.notifyDataSetChanged();
    }

    public static void updateMembers(LayerHolder holder, List<Bot> bots) {
        reloadBots(holder, bots);
    }

    /**
     * Binds the given binder member to the adapter, using the stored copy
     * from the given members map if available.
     *
     * @param holder the member list
     * @param members members already in the list, by ID
     * @param binderMember member to bind
     * @return True if the member was not stored before, false if the stored copy was used.
     */
    private static boolean bindMember(LayerHolder holder, Map<String, User> members, User binderMember) {

        boolean notStored;

        // The lookup is by ID, so a changed object with the same ID is replaced by the stored
        // copy.
        User member = members.get(binderMember.getId());

        if (member == null) { // not stored before
            holder.add(binderMember);
            notStored = true;
        } else { // use stored copy
            holder.add(member);
            notStored = false;
        }

        return notStored;
    }

    /**
     * The ids of the users mentioned ("@" + name) in text, looked up among the mentionable users
     * and the binder's members; each id once, in list order.
     */
    public static List<String> parseMentions(String text, List<User> users, List<BoardUser> members) {
        List<String> ids = new ArrayList<>();
        if (text == null) {
            return ids;
        }
        List<User> all = new ArrayList<>();
        if (users != null) {
            all.addAll(users);
        }
        if (members != null) {
            all.addAll(members);
        }
        List<String> names = new ArrayList<>();
        for (User user : all) {
            names.add(DisplayNameUtils.getContactName(user));
        }
        for (User user : all) {
            String id = user.getUserId();
            if (id != null && !id.isEmpty() && !ids.contains(id)
                    && mentions(text, DisplayNameUtils.getContactName(user), names)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * A raw list whose items are neither BoardUser nor OrgUser are ignored. input must be non-null
     * once the list has items. A person matched both directly and through a group is added twice.
     */
    public static List<String> findMentionedNames(String input, ArrayList binderMembers, UserBinder binder) {

        List<String> mentionedNames = new ArrayList<>();

        if (binderMembers == null || binderMembers.isEmpty()) {
            return mentionedNames;
        }

        final int size = binderMembers.size();
        List<String> names = new ArrayList<>();
        for (Object member : binderMembers) {
            names.add(member instanceof BoardUser ? DisplayNameUtils.getFullNameForBinder((User) member, binder)
                    : member instanceof OrgUser ? DisplayNameUtils.getContactName((User) member) : null);
        }
        for (int i = 0; i < size; i++) {
            Object user = binderMembers.get(i);
            if (user instanceof BoardUser) {
                // "@Ann" inside "@Anna" does not count when Anna is a member too.
                if (mentions(input, DisplayNameUtils.getFullNameForBinder((User) user, binder), names)) {
                    // A mentioned group contributes the display names of its members that are not
                    // enabled.
                    if (((BoardUser) user).isGroupType()) {
                        UserTeam group = ((BoardUser) user).getStatistics();
                        if (group != null) {
                            List<OrgUser> members3 = group.getMembers3();
                            if (members3 != null) {
                                for (OrgUser orgMember : members3) {
                                    if (orgMember != null && !orgMember.isSignedInUser()) {
                                        mentionedNames.add(orgMember.getDisplayName());
                                    }
                                }

                            }
                        }
                    } else {
                        mentionedNames.add(((User) user).getDisplayName());
                    }
                }
            }
            else if (user instanceof OrgUser) {
                User inviteeQuote = (User) user;

                if (mentions(input, DisplayNameUtils.getContactName((User) user), names)) {
                    mentionedNames.add(inviteeQuote.getDisplayName());
                }
            }
        }

        return mentionedNames;
    }

    /** True if "@name" occurs in text where no longer one of names that starts the same way is written. */
    public static boolean mentions(String text, String name, List<String> names) {
        String tag = "@" + name;
        for (int i = text.indexOf(tag); i >= 0; i = text.indexOf(tag, i + 1)) {
            boolean longer = false;
            for (String other : names) {
                longer |= other != null && other.length() > name.length() && text.startsWith(other, i + 1);
            }
            if (!longer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index members by ID for performing deactivation status lookup.
     *
     * @return Map of members by ID, empty map if null.
     */
    private static Map<String, User> indexMembersById(LayerHolder holder) {
        // The immutable empty map is returned only when getItems() is null. Callers only read from
        // it.
        Map<String, User> result = Collections.emptyMap();

        List<Object> binderMembers = holder.getItems();
        if (binderMembers != null) {
            result = new ArrayMap<>(binderMembers.size());
            for (Object member : binderMembers) {
                if (!(member instanceof User)) {
                    continue;
                }
                User user = (User) member;
                result.put(user.getId(), user);
            }
        }

        return result;
    }

    /**
     * Query member status for the given adapter.
     *
     * @param holder the member list.
     */
    public static void refreshMemberStatus(final LayerHolder holder) {

        // Does nothing while the member-status feature is off, so no refresh happens.
        if (!FeatureFlags.isMemberStatusEnabled()) {
            return;
        }

        // Covers every User item currently in the holder, not only the newly added ones.
        List<User> membersToQuery = new ArrayList<>(indexMembersById(holder).values());

        MepCoreManager.getInstance().getPresenceManager().refreshStatus(membersToQuery,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        holder.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "query errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
    }
}
