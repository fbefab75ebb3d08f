/*
 * Derives user-facing strings: names, full names, board-dependent names, avatar initials, and the
 * split of one typed full name into a first and a remaining part. Most name getters walk a
 * fallback chain over first name, last name, sort key and email, and end at a lowercased
 * unknown-name string or at an empty string. Users deleted from a board show as a hidden-name
 * string unless the current user has admin access. The ForContext and ForBinder variants return
 * just the first name when the board or binder is ACD or SR and the user is visible, and otherwise
 * delegate to the general getter.
 */
package app.util2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

import core.AppContext;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.SessionRoster;
import app.model2.User;
import app.model2.UserBinder;
import app.res.StringRes;
import app.util3.NameFormatter;
import app.workspace.MepCoreManager;

public class DisplayNameUtils {

    private static final String TAG = "w1";
    /**
     * Matches characters in the common CJK unified ideograph range; buildInitials uses it to keep
     * whole CJK names.
     */
    private static Pattern cjkPattern = Pattern.compile("[\u4E00-\u9FA5]+");
    /**
     * Matches only ASCII capitals, so an accented initial such as "É" does not count as a letter
     * here.
     */
    private static Pattern upperCasePattern = Pattern.compile("[A-Z]");
    private static final Pattern digitPattern = Pattern.compile("[0-9]");

    /**
     * Fallback order is first name, last name, sort key, email, then the unknown-name string; a
     * null user gives "".
     */
    public static String getDisplayName(User user) {
        if (user == null) {
            return "";
        }
        // This check runs before the group check, so a deleted team member is hidden too, not
        // shown by team name.
        if (user.isDeletedFromBoard() && !hasAdminAccess()) {
            return AppContext.getString(StringRes.hiddenName);
        }

        if (user instanceof BoardUser) {
            if (((BoardUser) user).isGroupType()) {
                return ((BoardUser) user).getTeamName();
            }
        }

        String name = user.getFirstName();

        if (StringUtils.isBlank(name)) {
            name = user.getLastName();
        }
        if (StringUtils.isBlank(name)) {
            name = user.getSortKey();
        }
        if (StringUtils.isBlank(name)) {
            name = user.getEmail();
        }
        if (StringUtils.isBlank(name)) {
            // The placeholder is lowercased with the device's default locale.
            name = AppContext.getString(StringRes.unknownName).toLowerCase();
        }
        return name;
    }

    /**
     * The first name is returned as it is, so a visible user on an SR board with a blank first
     * name yields that blank value rather than the fallback chain.
     */
    public static String getDisplayNameForContext(User user, Board board) {
        if (user == null) {
            return "";
        }
        if (board != null && (board.isSr() || board.isAcd())
                && user.isVisible()) {
            return user.getFirstName();
        }
        return getDisplayName(user);
    }

    public static String getFullName(User user) {
        if (user == null) {
            return "";
        }

        if (!hasAdminAccess() && user.isDeletedFromBoard()) {
            return AppContext.getString(StringRes.hiddenName);
        }

        // Unlike getDisplayName, the sort key is tried first, then first name, last name and
        // email.
        String name = user.getSortKey();
        if (StringUtils.isBlank(name)) {
            name = user.getFirstName();
        }
        if (StringUtils.isBlank(name)) {
            name = user.getLastName();
        }
        if (StringUtils.isBlank(name)) {
            name = user.getEmail();
        }
        // This last test checks only for null or empty, so a whitespace-only email is kept rather
        // than replaced.
        if (name == null || TextUtils.isEmpty(name)) {
            name = AppContext.getString(StringRes.unknownName).toLowerCase();
        }
        return name;
    }

    /**
     * Plain alias of getDisplayName.
     */
    public static String getName(User user) {
        return getDisplayName(user);
    }

    public static String getDisplayNameInBoard(User user, Board board) {
        return getDisplayNameForContext(user, board);
    }

    /** The first name typed in a full name (sign-up splits one field). */
    public static String getFirstName(String fullName) {
        return parseFirstName(fullName);
    }

    public static String getLastName(String fullName) {
        return parseLastName(fullName);
    }

    public static String parseFirstName(String name) {
        return getFirstToken(name);
    }

    public static String parseLastName(String name) {
        return getRemainingName(name);
    }

    public static String getShortName(BoardUser user) {
        return getUserShortName(user);
    }

    public static String getUserFullName(User user) {
        return getFullName(user);
    }

    public static String getUserFullNameForContext(User user, Board board) {
        return getFullNameForContext(user, board);
    }

    public static String getFullNameForContext(User user, Board board) {
        if (user == null) {
            return "";
        }
        if (board != null && (board.isAcd() || board.isSr())
                && user.isVisible()) {
            return user.getFirstName();
        }
        return getFullName(user);
    }

    public static String getFullNameForBinder(User user, UserBinder userBinder) {
        if (user == null) {
            return "";
        }
        if (userBinder != null && (userBinder.isAcd() || userBinder.isSr())
                && user.isVisible()) {
            return user.getFirstName();
        }
        return getFullName(user);
    }

    /** A person's full name, as a roster or member list shows it. */
    public static String getActorFullName(User user) {
        return getFullName(user);
    }

    /**
     * Logs a warning and returns "" when the feed or its actor is missing; the ACD/SR rule uses
     * the feed's owner board.
     */
    public static String getActorFullName(Feed feed) {
        if (feed == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed object!");
            return "";
        }

        Board board = feed.getOwner();
        User actor = feed.getActor();
        if (actor != null) {
            if (board != null && (board.isAcd() || board.isSr()) && actor.isVisible()) {
                return actor.getFirstName();
            } else {
                return getFullName(actor);
            }
        } else {
            Log.w(TAG, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
            return "";
        }
    }

    /**
     * Group users and owner-role-two users show their team name; other users show the sort key,
     * then the email, or "" when both are blank. First and last names are not consulted.
     */
    public static String getUserDisplayName(BoardUser user) {
        if (user == null) {
            return "";
        }

        if (user.isDeletedFromBoard() && !hasAdminAccess()) {
            return AppContext.getString(StringRes.hiddenName);
        }

        if (user.isGroupType() || user.isOwnerRoleTwo()) {
            return user.getTeamName();
        }

        String name = user.getSortKey();
        if (StringUtils.isBlank(name)) {
            name = user.getEmail();
        }
        if (StringUtils.isBlank(name)) {
            return "";
        }
        return name;
    }

    public static String getUserDisplayNameForContext(BoardUser user, Board board) {
        if (user == null) {
            return "";
        }
        if (board != null && (board.isAcd() || board.isSr())
                && user.isVisible()) {
            return user.getFirstName();
        }
        return getUserDisplayName(user);
    }

    /**
     * A BoardUser takes the getUserDisplayName path; any other user gets the sort key, then the
     * email, or "".
     */
    public static String getContactName(User contact) {
        if (contact == null) {
            return "";
        }

        if (contact instanceof BoardUser) {
            return getUserDisplayName(((BoardUser) contact));
        }

        String thisName = contact.getSortKey();
        if (StringUtils.isBlank(thisName)) {
            thisName = contact.getEmail();
        }
        if (StringUtils.isBlank(thisName)) {
            return "";
        }
        return thisName;
    }

    /**
     * Shows the short name of the feed's first affected user, or "" when there is none.
     */
    public static String getFeedTitle(Feed feed) {
        if (feed == null || feed.getFirstEffectedUser() == null) {
            return "";
        }

        return getUserShortName(feed.getFirstEffectedUser());
    }

    /**
     * Takes the first letters of the first and last names and falls back to the sort key only when
     * both are empty. If any chosen initial is not A to Z after upper-casing, the whole result is
     * "". For example "anna" and "lee" give "AL", while "élise" gives "".
     */
    public static String getInitials(User user) {
        StringBuilder initialsBuf = new StringBuilder();
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            firstName = user.getSortKey();
        }
        if (!TextUtils.isEmpty(firstName)) {
            // Locale.ROOT keeps the upper-casing the same on every device, so the Turkish
            // dotless-i rule cannot change the result.
            String firstInitial = firstName.substring(0, 1).toUpperCase(Locale.ROOT);
            if (!upperCasePattern.matcher(firstInitial).find()) {
                return "";
            }
            initialsBuf.append(firstInitial);
        }
        if (!TextUtils.isEmpty(lastName)) {
            String lastInitial = lastName.substring(0, 1).toUpperCase(Locale.ROOT);
            if (!upperCasePattern.matcher(lastInitial).find()) {
                return "";
            }
            initialsBuf.append(lastInitial);
        }
        return initialsBuf.toString();
    }

    /**
     * Tries first name, last name, then sort key, or returns ""; email and the hidden-name rule
     * are not used here.
     */
    public static String getRawName(SessionRoster user) {
        if (user == null) {
            return "";
        }

        String thisName = user.getFirstName();
        if (StringUtils.isBlank(thisName)) {
            thisName = user.getLastName();
        }
        if (StringUtils.isBlank(thisName)) {
            thisName = user.getSortKey();
        }
        if (StringUtils.isBlank(thisName)) {
            return "";
        }
        return thisName;
    }

    public static String getFirstName(User user) {
        return user.getFirstName();
    }

    /**
     * The names go into a NameParts, which a NameFormatter for the default locale formats, so the
     * order of the two names comes from the formatter.
     */
    public static String formatFullName(String lastName, String firstName) {
        NameFormatter format = new NameFormatter(null, null, null, null, Locale.getDefault());
        NameFormatter.NameParts part = new NameFormatter.NameParts(null, lastName, null, firstName, null);
        format.addParts(part);

        return format.format(part, true, false);
    }

    /**
     * Each non-blank part gives its upper-cased first character. A CJK first name is kept whole
     * only when the last name is blank. A CJK last name replaces everything built so far. For
     * example ("john", "smith") gives "JS", and ("李明", "") gives "李明".
     */
    public static String buildInitials(String firstName, String lastName) {
        StringBuilder initialsBuf = new StringBuilder();
        if (!StringUtils.isBlank(firstName)) {
            // This uses the default locale, unlike getInitials, which uses Locale.ROOT.
            String firstInitial = firstName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(firstInitial).find()) {
                initialsBuf.append(firstInitial);
            } else if (cjkPattern.matcher(firstInitial).find()) {
                if (StringUtils.isBlank(lastName)) {
                    initialsBuf.append(firstName);
                }
            } else if (digitPattern.matcher(firstInitial).find()) {
                initialsBuf.append(firstInitial);
            } else {
                initialsBuf.append(firstInitial);
            }
        }
        if (!StringUtils.isBlank(lastName)) {
            String lastInitial = lastName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(lastInitial).find()) {
                initialsBuf.append(lastInitial);
            } else if (cjkPattern.matcher(lastInitial).find()) {
                initialsBuf = new StringBuilder();
                initialsBuf.append(lastName);
            } else if (digitPattern.matcher(lastInitial).find()) {
                initialsBuf.append(lastInitial);
            } else {
                initialsBuf.append(lastInitial);
            }
        }
        return initialsBuf.toString();
    }

    /**
     * Returns "#" for a null roster. When both names are blank, the email's initial is used, and a
     * blank email yields "".
     */
    public static String getInitialsOf(SessionRoster sRoster) {
        if (sRoster == null) {
            return "#";
        }
        String firstName = sRoster.getFirstName();
        String lastName = sRoster.getLastName();
        if (StringUtils.isBlank(firstName) && StringUtils.isBlank(lastName)) {
            return buildInitials(sRoster.getEmail(), "");
        } else {
            return buildInitials(firstName, lastName);
        }
    }

    /** The avatar initials of user, as getAvatarInitials ("#" for none). */
    public static String getDefaultInitials(User user) {
        return getAvatarInitials(user);
    }

    /**
     * @param user may be {@link User} or {@link BoardUser}
     * @return initials for avatar.
     */
    public static String getAvatarInitials(User user) {
        // When both names are blank, the sort key is tried before the email; if all of them are
        // blank the result is "", not "#".
        if (user == null) {
            return "#";
        }
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (StringUtils.isBlank(firstName) && StringUtils.isBlank(lastName)) {
            String sortKey = user.getSortKey();
            if (!StringUtils.isBlank(sortKey)) {
                return buildInitials(sortKey, "");
            } else {
                return buildInitials(user.getEmail(), "");
            }
        } else {
            return buildInitials(firstName, lastName);
        }
    }

    /**
     * Only group users get the team name here; owner-role-two users, who get the team name in
     * getUserDisplayName, fall through to getFullName.
     */
    public static String getUserShortName(BoardUser user) {
        if (user == null) {
            return "";
        }

        if (user.isGroupType()) {
            return user.getTeamName();
        }

        return getFullName(user);
    }

    public static String getUserShortNameForContext(BoardUser user, Board board) {
        if (user == null) {
            return "";
        }
        if (board != null && (board.isAcd() || board.isSr())
                && user.isVisible()) {
            return user.getFirstName();
        }
        return getUserShortName(user);
    }

    /**
     * Commas become spaces before splitting on single spaces. "Smith, John" gives "Smith". A name
     * with no space is returned untrimmed, and a name with a leading space gives "" because its
     * first token is empty.
     */
    public static String getFirstToken(String name) {
        String firstToken = "";
        if (!TextUtils.isEmpty(name)) {
            String arrays[] = name.replace(",", " ").split(" ");
            if (arrays.length > 1) {
                for (String token : arrays) {
                    firstToken = token.trim();
                    break;
                }
            } else {
                firstToken = name;
            }
        }
        return firstToken;
    }

    /**
     * Cuts the name after the first token plus one separator, then trims the rest. "Smith, John"
     * becomes "Smith  John", the first token is "Smith" of length 5, substring(6) is " John", and
     * the result is "John". A name with one token, or one followed only by trailing spaces, gives
     * "".
     */
    public static String getRemainingName(String name) {
        String remainingName = "";
        if (!TextUtils.isEmpty(name)) {
            name = name.replace(",", " ");
            String arrays[] = name.split(" ");
            if (arrays.length > 1) {
                String firstToken = "";
                for (String token : arrays) {
                    firstToken = token;
                    break;
                }
                remainingName = name.substring(firstToken.length() + 1).trim();
            }
        }
        return remainingName;
    }

    /**
     * The admin flag is read from AppRegistry on each call, so the hidden-name rule tracks the
     * flag's current value.
     */
    private static boolean hasAdminAccess() {
        boolean isAdmin = app.res.AppRegistry.isAdmin();
        return isAdmin;
    }


}
