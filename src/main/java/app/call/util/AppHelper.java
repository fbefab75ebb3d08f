/*
 * Static helpers used across the app's screens: they finish activities, choose the invitation and
 * greeting text, validate phone numbers, and start the sign-in flow, in-app browser pages and
 * simple dialogs. They keep no state between calls. Each reads what it needs at call time from
 * singletons such as ActivityStack, MepCoreManager, MyProfileInteractorImpl and AppContext.
 */
package app.call.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.browser.BrowserActivity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import app.activity.ActivityStack;
import base.BaseActivity;
import app.actionitems.WebAppLink;
import core.AppContext;
import app.interactor.ChatMessage;
import app.interactor.MyProfileInteractorImpl;
import app.res.StringRes;
import app.workspace.MepCoreManager;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import meet.PendingTask;
import app.model2.OrgConfig;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class AppHelper {

    private static Properties settings = new Properties();

    /**
     * Finishes every BaseActivity on the ActivityStack list except homeActivity, which is matched
     * by identity rather than equals. Activities of other types are left running, and a null or
     * empty list does nothing.
     */
    public static void finishOtherActivities(Activity homeActivity) {
        List<Activity> activities = ActivityStack.getInstance().getActivities();
        if (activities != null && !activities.isEmpty()) {
            Iterator<Activity> iterator = activities.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                if (activity == homeActivity) {
                    continue;
                }
                if (activity instanceof BaseActivity) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Returns null when the group settings turn invitations off. Otherwise, if the organization
     * enables its own message, the value of the first user tag keyed "invitation_message" is
     * returned. With no such tag, no tag list, or that org option off, the default string resource
     * is used.
     */
    public static String getInvitationMessage() {
        if (!MepCoreManager.getInstance().getGroupManager().getSettings().isInvitationFeatureEnabled()) {
            return null;
        }
        if (MyProfileInteractorImpl.getInstance().getOrganization().isInvitationMessageEnabled()) {
            List<ChatMessage> members = MyProfileInteractorImpl.getInstance().getUserTags();
            if (members != null) {
                for (ChatMessage member : members) {
                    if ("invitation_message".equals(member.getKey())) {
                        return member.getValue();
                    }
                }
            }
        }
        return AppContext.getString(StringRes.defaultInvitationMessage);
    }

    /**
     * Picks the text from the local hour: 0 to 11 gives the morning string, 12 to 16 the afternoon
     * one, and anything else the evening one. So 16:59 is afternoon and 17:00 is evening.
     */
    public static String getGreeting() {
        final Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        if (hourOfDay >= 0 && hourOfDay < 12) {
            return AppContext.getString(StringRes.greetingMorning);
        } else if (hourOfDay >= 12 && hourOfDay < 17) {
            return AppContext.getString(StringRes.greetingAfternoon);
        } else {
            return AppContext.getString(StringRes.greetingEvening);
        }
    }

    public static boolean isFromSplash(Intent intent) {
        // A null intent and a missing "from_tag" extra both give false.
        return intent != null && "splash".equals(intent.getStringExtra("from_tag"));
    }

    /**
     * Parses the text with no default region, so PhoneNumberUtil only accepts numbers written with
     * a leading plus and country code, then reports whether the parsed number is valid. A parse
     * failure or any other exception prints the stack trace and gives false.
     */
    public static boolean deleteConversation(String conversationId) {
        try {
            Phonenumber.PhoneNumber conversation = PhoneNumberUtil.getInstance().parse(conversationId, null);
            return PhoneNumberUtil.getInstance().isValidNumber(conversation);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A phone number in international form (+country code) that is valid. */
    public static boolean isValidPhoneNumber(String number) {
        return deleteConversation(number);
    }

    /**
     * Opens the sign-in page of that domain and org, filled with the email or phone when given;
     * the task runs once signed in.
     */
    public static void startWithDomain(Activity activity, String domain, OrgConfig orgConfig, String email, String phone, PendingTask task, boolean popBackStack) {
        Intent intent = OnBoardingActivity.createLoginIntent(activity, domain, orgConfig, email, phone, popBackStack);
        // The pending task is attached only when present, under the onboarding screen's own key.
        if (task != null) {
            intent.putExtra(OnBoardingActivity.ARG_PENDING_TASK, task);
        }
        activity.startActivity(intent);
    }

    public static void startWithPendingTask(Activity activity, String domain, OrgConfig orgConfig, PendingTask task, boolean popBackStack) {
        // Same sign-in start, with no email or phone to prefill.
        startWithDomain(activity, domain, orgConfig, null, null, task, popBackStack);
    }

    /**
     * Shows the help page in the in-app browser. The link settings match openAboutPage; only the
     * url source differs, here a string resource.
     */
    public static void openHelpPage(Context context) {
        WebAppLink webAppLink = new WebAppLink();
        webAppLink.setIdentity("default");
        webAppLink.setShowScreenshot(1);
        webAppLink.setUrl(context.getString(StringRes.helpPageUrl));
        context.startActivity(BrowserActivity.createIntent(context, webAppLink));
    }

    public static void openAboutPage(Context context) {
        WebAppLink webAppLink = new WebAppLink();
        webAppLink.setIdentity("default");
        webAppLink.setShowScreenshot(1);
        webAppLink.setUrl(AppContext.getAppInfo().getAboutUrl().toString());
        context.startActivity(BrowserActivity.createIntent(context, webAppLink));
    }

    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        // The same listener receives both button clicks, so it must tell them apart by the which
        // argument it is given.
        AndroidUtils.showAlertDialog(context, StringRes.titleConfirm, StringRes.messageConfirm,
                StringRes.labelPositive, listener,
                StringRes.labelNegative, listener, false);
    }

    public static void showAlert(Context context) {
        com.belrazo.binder.ui.util.MXAlertDialog.showAlert(context, context.getString(StringRes.messageAlert), new MXAlertDialog.AlertListener() {
            @Override
            public void onConfirm() {
            }
        });
    }
}
