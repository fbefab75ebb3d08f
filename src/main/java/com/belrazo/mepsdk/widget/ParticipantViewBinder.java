/*
 * Static helpers that reset an MXCoverView and fill it for one kind of object. Most entry points
 * return at once on a null view. Before drawing they set the shape (round for people, square for
 * teams, chats and pictures), set the presence dot and clear the view's tag. The tag marks which
 * person a pending picture load belongs to. Many public methods are aliases that forward to
 * showItemWithSelf, showResourceCover, showStringResource, showBinderCoverPlain or showMixedGrid.
 * initialsOf and presenceColor are the shared helpers.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.color.ThemeColors;
import app.interactor.AppSession;
import app.model2.BaseObject;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.util2.AvatarUtil;
import app.util2.DisplayNameUtils;

/**
 * Paints an MXCoverView for what it stands for: a person (their picture, else initials, with an
 * optional presence dot), a role, a team, a chat or workspace (its cover, else the initials of its
 * name on a rounded square), or a group of people (a grid of up to four).
 */
public class ParticipantViewBinder {

    // ---- people ----

    /** A person; with {@code showPresence} their presence dot. The picture loads after. */
    public static void showItemWithSelf(MXCoverView view, User user, boolean showPresence) {
        if (view == null) {
            return;
        }
        // Resets shape and tag first, so a view that showed something else starts clean. The tag
        // is set again below only for a non-null person.
        view.setSquare(false);
        view.setTag(null);
        if (user == null) {
            view.showInitials("");
            view.setPresenceVisible(false);
            return;
        }
        final String initials = DisplayNameUtils.getAvatarInitials(user);
        // The colour key is the user id, or the initials when the id is null.
        view.showInitials(initials, MXCoverView.colorFor(user.getUserId() != null ? user.getUserId() : initials));
        final Object key = user;
        // The user object itself is the tag. The callback compares it by identity, so a load that
        // finishes after the view was given another person is dropped.
        view.setTag(key);
        if (user.hasPhoto()) {
            // A picture is requested only when the user has a photo. Otherwise the initials stay.
            AvatarUtil.loadAvatarSmall(user, new BaseObject.Callback() {
                @Override
                public void onCompleted(String id, String path) {
                    // the view may have been given another person meanwhile
                    if (view.getTag() == key && !TextUtils.isEmpty(path)) {
                        // post runs the update on the view's UI thread. A path starting with "/"
                        // is passed as a File and any other string as it is, together with the
                        // initials.
                        view.post(() -> view.showImage(path.startsWith("/") ? new java.io.File(path) : path, initials));
                    }
                }

                @Override
                public void onError(String id, int errorCode, String message) {
                }

                @Override
                public void onProgress(String id, long sent, long total) {
                }
            });
        }
        int status = user.getPresenceStatus();
        // Status 0 hides the dot even when showPresence is true. Status 100 with showPresence
        // shows the dot in the online colour.
        view.setPresenceVisible(showPresence && status != 0);
        if (showPresence && status != 0) {
            view.setPresenceColor(presenceColor(view.getContext(), status));
        }
    }

    /**
     * Draws the person without a presence dot. showItemCoverFixed below does exactly the same.
     */
    public static void showItemCover(MXCoverView view, User user) {
        showItemWithSelf(view, user, false);
    }

    public static void showItemCoverFixed(MXCoverView view, User user) {
        showItemWithSelf(view, user, false);
    }

    public static void showUser(MXCoverView view, User user, boolean showPresence) {
        showItemWithSelf(view, user, showPresence);
    }

    public static void bindUser(MXCoverView view, User user, boolean showPresence) {
        showItemWithSelf(view, user, showPresence);
    }

    /** The signed-in user. */
    public static void showUserAvatar(MXCoverView view, boolean showPresence) {
        // The current user comes from AppSession. If it is null, the view shows empty initials
        // with no dot.
        showItemWithSelf(view, AppSession.getInstance().getCurrentUser(), showPresence);
    }

    /** A role (or a person standing in one): the initials of its label. */
    public static void showPersonCover(MXCoverView view, User role) {
        if (view == null) {
            return;
        }
        if (role == null) {
            view.setTag(null);
            view.showInitials("");
            return;
        }
        String label = role.getLabelText();
        // A role with an empty label is drawn as an ordinary person instead.
        if (TextUtils.isEmpty(label)) {
            showItemWithSelf(view, role, false);
            return;
        }
        view.setSquare(false);
        view.setPresenceVisible(false);
        view.setTag(null);
        // A label such as "Account Manager" gives "AM", and the colour is keyed on the whole
        // label.
        view.showInitials(initialsOf(label), MXCoverView.colorFor(label));
    }

    // ---- teams ----

    public static void showResourceCover(MXCoverView view, UserTeam team) {
        if (view == null) {
            return;
        }
        view.setSquare(true);
        view.setPresenceVisible(false);
        view.setTag(null);
        if (team == null) {
            view.showInitials("");
            return;
        }
        String name = team.getGroupName();
        String initials = initialsOf(name);
        // A team without an avatar passes a null image, along with the initials of its group name.
        view.showImage(team.hasGroupAvatar() ? team.getGroupAvatar() : null, initials);
    }

    /** A client group. */
    public static void showResourceTask(MXCoverView view, UserTeam group) {
        showResourceCover(view, group);
    }

    /** A team known only by its id. */
    public static void showStringResource(MXCoverView view, String teamId) {
        if (view == null) {
            return;
        }
        view.setSquare(true);
        view.setPresenceVisible(false);
        view.setTag(null);
        // Only the id is known, so the tile gets a colour keyed on it and no initials.
        view.showInitials("", MXCoverView.colorFor(teamId));
    }

    public static void bindStringResources(MXCoverView view, String teamId) {
        showStringResource(view, teamId);
    }

    public static void bindTextCover(MXCoverView view, String teamId) {
        showStringResource(view, teamId);
    }

    /** An icon (the first drawable of {@code drawables}) on the theme's accent colour. */
    public static void showColorCover(MXCoverView view, int[] drawables) {
        if (view == null) {
            return;
        }
        view.setSquare(true);
        view.setPresenceVisible(false);
        view.setTag(null);
        // Uses the theme's accent colour, or colorFor("accent") when the theme gives none.
        int color = ThemeColors.getThemeColor(view.getContext(), ColorRes.accent, MXCoverView.colorFor("accent"));
        view.showInitials("", color);
        // A null or empty array, or a zero resource id, leaves just the coloured square. Otherwise
        // the first icon is drawn centred on that colour.
        if (drawables != null && drawables.length > 0 && drawables[0] != 0) {
            view.setBackgroundColor(color);
            view.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            view.showDrawable(ContextCompat.getDrawable(view.getContext(), drawables[0]));
        }
    }

    // ---- chats and workspaces ----

    /** A chat or workspace: its cover picture, else the initials of its name. */
    public static void showBinderCoverPlain(MXCoverView view, UserBinder binder) {
        if (view == null) {
            return;
        }
        view.setSquare(true);
        view.setPresenceVisible(false);
        view.setTag(null);
        if (binder == null) {
            view.showInitials("");
            return;
        }
        String name = binder.getDisplayName();
        // Passes a null image when there is no cover, with the initials of the display name.
        view.showImage(binder.hasCover() ? binder.getCoverPath() : null, initialsOf(name));
    }

    public static void showBinderCoverPlain(MXCoverView view, Board board) {
        if (view == null) {
            return;
        }
        view.setSquare(true);
        view.setPresenceVisible(false);
        view.setTag(null);
        if (board == null) {
            view.showInitials("");
            return;
        }
        // A Board takes its initials from getName rather than a display name.
        view.showImage(board.hasCover() ? board.getCoverPath() : null, initialsOf(board.getName()));
    }

    public static void showBinderCover(MXCoverView view, UserBinder binder, boolean showPresence) {
        showBinderCoverPlain(view, binder);
    }

    public static void showBinderCoverForced(MXCoverView view, UserBinder binder) {
        showBinderCoverPlain(view, binder);
    }

    public static void showBinderCoverOrDefault(MXCoverView view, UserBinder binder) {
        showBinderCoverPlain(view, binder);
    }

    public static void bindCover(MXCoverView view, UserBinder binder) {
        showBinderCoverPlain(view, binder);
    }

    public static void bindCover(MXCoverView view, Board board) {
        showBinderCoverPlain(view, board);
    }

    public static void bindBinder(MXCoverView view, UserBinder binder) {
        showBinderCoverPlain(view, binder);
    }

    public static void bindUserBinder(MXCoverView view, UserBinder binder) {
        showBinderCoverPlain(view, binder);
    }

    public static void bindBoardObject(MXCoverView view, Board board) {
        showBinderCoverPlain(view, board);
    }

    /** A chat; a one-to-one chat with {@code member} shows that person instead. */
    public static void bindChat(MXCoverView view, UserBinder binder, User member) {
        // A non-null member always wins and is drawn with the presence dot. The binder is then
        // ignored.
        if (member != null) {
            showItemWithSelf(view, member, true);
        } else {
            showBinderCoverPlain(view, binder);
        }
    }

    /** A note or scheduled workspace. */
    public static void showNoteCover(MXCoverView view, Board board) {
        showBinderCoverPlain(view, board);
    }

    public static void showNoteCover(MXCoverView view, BinderInfo binder) {
        showItemWithSelf(view, binder, false);
    }

    // ---- groups of people ----

    /** People and teams (a team gets a tile with its name's initials). */
    public static void showItemsGrid(MXCoverView view, List<? extends BaseObject> users) {
        showMixedGrid(view, users, 2);
    }

    public static void bindMembers(MXCoverView view, List<? extends User> users) {
        showMixedGrid(view, users, 2);
    }

    public static void showTopThree(MXCoverView view, List<? extends User> users) {
        // subList is a view of the first three entries, so the grid gets three tiles at most.
        showMixedGrid(view, users != null && users.size() > 3 ? users.subList(0, 3) : users, 2);
    }

    /** The first people of {@code users}, a tile each (one alone fills the view). */
    public static void showMixedGrid(MXCoverView view, List<? extends BaseObject> users, int columns) {
        if (view == null) {
            return;
        }
        view.setSquare(false);
        view.setPresenceVisible(false);
        view.setTag(null);
        if (users == null || users.isEmpty()) {
            view.showInitials("");
            return;
        }
        // A single team keeps the square team cover, not a round tile.
        if (users.size() == 1 && users.get(0) instanceof UserTeam) {
            showResourceCover(view, (UserTeam) users.get(0));
            return;
        }
        // A single person is drawn in full, picture load included, but without a presence dot.
        if (users.size() == 1) {
            showItemWithSelf(view, (User) users.get(0), false);
            return;
        }
        List<MXCoverView.Tile> tiles = new ArrayList<>();
        for (BaseObject item : users) {
            // The tile cap is Math.max(2, columns * columns): 2 columns give 4 tiles, 1 column
            // gives 2. Checking here also stops the loop after a team tile. For example, six
            // people with 2 columns give four tiles.
            if (tiles.size() == Math.max(2, columns * columns)) {
                break;
            }
            if (item instanceof UserTeam) {
                String initials = initialsOf(((UserTeam) item).getGroupName());
                tiles.add(new MXCoverView.Tile(null, initials, MXCoverView.colorFor(initials)));
                continue;
            }
            User user = (User) item;
            // A null entry falls through the instanceof test and is skipped without a tile.
            if (user == null) {
                continue;
            }
            String initials = DisplayNameUtils.getAvatarInitials(user);
            // Grid tiles carry no picture, only initials and a colour keyed like a single
            // person's.
            tiles.add(new MXCoverView.Tile(null, initials, MXCoverView.colorFor(user.getUserId() != null ? user.getUserId() : initials)));
            if (tiles.size() == Math.max(2, columns * columns)) {
                break;
            }
        }
        view.showTiles(tiles);
    }

    // ---- pictures ----

    public static void showUriCover(MXCoverView view, Uri uri) {
        if (view != null) {
            view.setSquare(true);
            view.setPresenceVisible(false);
            view.setTag(null);
            view.showImage(uri, "");
        }
    }

    /** The picture at {@code uri}, or the default avatar. */
    public static void showUriCoverDefault(MXCoverView view, Uri uri) {
        if (view == null) {
            return;
        }
        // With no uri the view is round and shows the default avatar. With a uri it is a square
        // picture.
        if (uri == null) {
            view.setSquare(false);
            view.setPresenceVisible(false);
            view.setTag(null);
            view.showDrawable(loadDrawable(view));
        } else {
            showUriCover(view, uri);
        }
    }

    /** The default avatar picture. */
    public static Drawable loadDrawable(View view) {
        // The view must not be null, because its context picks the drawable.
        Context context = view.getContext();
        return ContextCompat.getDrawable(context, android.R.drawable.ic_menu_myplaces);
    }

    static int presenceColor(Context context, int status) {
        // 100 selects the online colour and 200 the busy colour. Any other status falls back to
        // the theme's default presence colour, or 0 when the theme has none.
        switch (status) {
            case 100:
                return ContextCompat.getColor(context, ColorRes2.presence_online);
            case 200:
                return ContextCompat.getColor(context, ColorRes2.presence_busy);
            default:
                return ThemeColors.getColor(context, ColorRes.default_presence_color, 0);
        }
    }

    /** "Jane Doe" gives "JD"; one word gives its first letter. */
    static String initialsOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Trims first, so leading spaces make no empty first word, then splits on runs of
        // whitespace. "  ada  king lovelace" gives "AK".
        String[] words = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) {
                sb.appendCodePoint(Character.toUpperCase(w.codePointAt(0)));
            }
            // Stops once two chars are held. A code point outside the Basic Multilingual Plane
            // adds two chars, so the loop ends right after it.
            if (sb.length() >= 2) {
                break;
            }
        }
        return sb.toString();
    }
}
