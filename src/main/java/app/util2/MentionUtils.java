/*
 * Marks mentions in a SpannableStringBuilder with highlight spans. A static cache maps each team
 * id to "@" plus its group name. When the cache is empty, highlightMentions starts a team fetch
 * and registers a listener that updates it. A copy of the cached names, plus the organization's
 * "@" name, goes to applyMentionSpans, which finds every case-insensitive occurrence and adds
 * spans chosen by the style. Teams that reach the cache after the copy is taken are highlighted
 * only on a later call.
 */
package app.util2;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.interactor.BinderMemberInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserTeamsInteractor;
import app.model2.User;
import app.model2.UserTeam;
import app.res.ColorRes2;
import core.AppContext;
import theme.ThemeManager;

/**
 * Util class to process mention verb text
 */

public class MentionUtils {

    /**
     * Shared by all callers; clearCache empties it, and the next highlightMentions call then
     * builds a new interactor and fetches again.
     */
    private static HashMap<String, String> mentionCache = new HashMap<>();

    /**
     * Clears the cached mention names.
     */
    public static void clearCache() {
        mentionCache.clear();
    }

    /**
     * Highlight Mentioned names. For example: @userName
     *
     * @param sb the text to highlight
     * @param style how the mentions are highlighted
     * @return the given builder with the highlight spans applied
     */
    public static SpannableStringBuilder highlightMentions(SpannableStringBuilder sb, MentionStyle style) {
        // A fetch that yields no teams leaves the cache empty, so each later call fetches again.
        if (mentionCache.isEmpty()) {
            UserTeamsInteractor interactor = new UserTeamsInteractor();
            interactor.setListener(new BinderMemberInteractor.BinderMemberListener() {
                @Override
                public void onMembersAdded(Collection<UserTeam> members) {
                    for (UserTeam userTeam : members) {
                        mentionCache.put(userTeam.getId(), "@" + userTeam.getGroupName());
                    }
                }

                @Override
                public void onMembersRemoved(Collection<UserTeam> members) {
                    for (UserTeam team : members) {
                        if (mentionCache.keySet().contains(team.getId())) {
                            mentionCache.remove(team.getId());
                            mentionCache.put(team.getId(), "@" + team.getGroupName());
                        }
                    }
                }

                @Override
                public void onMembersUpdated(Collection<UserTeam> members) {
                    for (UserTeam bu : members) {
                        mentionCache.remove(bu.getId());
                    }
                }
            });
            interactor.fetchMyTeams(new ResultCallback<Collection<UserTeam>>() {
                @Override
                public void onSuccess(Collection<UserTeam> result) {
                    // A null result adds nothing and is not logged.
                    if (result != null) {
                        for (UserTeam ub : result) {
                            mentionCache.put(ub.getId(), "@" + ub.getGroupName());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("MentionMeUtil", "subscribe errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }

        return applyMentionSpans(sb, style, new ArrayList<>(mentionCache.values()));
    }

    private static SpannableStringBuilder applyMentionSpans(SpannableStringBuilder sb, MentionStyle style, List<String> mentionNameList) {
        User userOrg = MyProfileInteractorImpl.getInstance().getOrganization();
        List<String> displayNames = new ArrayList<>(mentionNameList);
        // The organization's user name is always highlighted too; a null organization here throws
        // a NullPointerException.
        displayNames.add("@" + userOrg.getUserName());

        for (String displayName : displayNames) {
            String text = sb.toString();
            ArrayList<Integer> starts = new ArrayList<>();
            ArrayList<Integer> ends = new ArrayList<>();
            // Pattern.quote makes names match literally, even when they contain regex characters;
            // there is no word boundary, so "@Ann" also marks the start of "@Anna".
            Pattern p = Pattern.compile(Pattern.quote(displayName), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(text);
            int count = 0;
            // All positions are gathered before any span is set; matches do not overlap, so "@a@a"
            // gives two, at 0 and 2.
            while (m.find()) {
                starts.add(m.start());
                ends.add(m.end());
                count++;
            }

            // BRANDING_BACKGROUND sets a theme highlight background plus the mention foreground
            // color, BOLD sets a medium bold typeface, and any other style adds nothing;
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
            for (int i = 0; i < count; i++) {
                if (style == MentionStyle.BRANDING_BACKGROUND) {
                    sb.setSpan(new BackgroundColorSpan(ThemeManager.getInstance().getHighlightColor()),
                            starts.get(i), ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(AppContext.getColor(ColorRes2.mentionForeground)),
                            starts.get(i), ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (style == MentionStyle.BOLD) {
                    sb.setSpan(new TypefaceSpan(Typeface.create("sans-serif-medium", Typeface.BOLD)),
                            starts.get(i), ends.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return sb;
    }
}
