/*
 * Routes a quick link click by the link's identity. App links fire an external intent, and normal
 * links flagged for the native browser open there directly. Every other link is resolved by its
 * provider behind a progress indicator and then opened. JWT links first get a JSON payload stored
 * on the link as post data, and their token is either appended to the url as a jwt parameter or
 * handed to the in-app portal. Non-JWT providers may rewrite the url before it opens in the
 * portal, and provider errors appear as an alert dialog built on the main thread. buildLinkParams
 * is a separate static helper that builds a similar JSON string from a client user and the
 * organization.
 */
package com.belrazo.mepsdk.quicklink;

import parcel.ParcelUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.actionitems.WebAppLink;
import app.core.ErrorMapper;
import app.interactor.MyProfileInteractorImpl;
import app.model2.ChatConfig;
import app.model2.Folder;
import app.model2.User;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.workspace.MepCoreManager;

import com.belrazo.binder.ui.common.LanguageHelper;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import app.interactor.Callback2;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;

/**
 * Handles quick link clicks.
 */
public class QuickLinkClickHandler implements MepClientInternal.QuickLinkListener {
    /**
     * Fallback context used to open links and start the portal when no fragment is supplied.
     */
    private final Context context;

    public QuickLinkClickHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onQuickLink(final String binderId, final Folder folder, final WebAppLink data, final Fragment fragment) {
        // The factory switches on the identity string, so a null identity throws before any branch
        // below runs.
        QuickLinkServiceProvider provider = QuickLinkProviderFactory.createServiceProvider(data);
        final boolean isJWT = "JWT".equals(data.getIdentity());
        if ("app".equals(data.getIdentity())) {
            // The app-scheme provider never calls back, so no progress indicator is shown and a
            // null callback is enough.
            provider.generateLink(data, null);
            return;
        }

        // This check runs before any provider work. A normal link without the native-browser flag,
        // or with an empty url, falls through to the portal path.
        if ("normal".equals(data.getIdentity()) && data.isOpenInNativeBrowser() && !TextUtils.isEmpty(data.getUrl())) {
            Log.d("QuickLinkCallback", "onQuickLinkClick: open in mobile browser.");
            FragmentNavigator.openUri(context, Uri.parse(data.getUrl()));
            return;
        }

        if (isJWT) {
            // The payload must be stored before generateLink runs, so it is already set on the
            // link object that the portal intent is later built from.
            buildPayload(binderId, data);
        }

        ProgressHelper.showProgress(AppContext.getCurrentActivity());
        provider.generateLink(data, new Callback2<String>() {
            @Override
            public void onSuccess(String value) {
                ProgressHelper.hideProgress();
                // The jwt query parameter is used only when the group settings enable JWT auth.
                // Otherwise the token goes to the portal as an intent extra.
                if (isJWT && MepCoreManager.getInstance().getGroupManager().getSettings().isJwtAuthEnabled()) {
                    Uri uri = Uri.parse(data.getUrl());
                    Uri.Builder builder = uri.buildUpon();
                    // appendQueryParameter keeps existing parameters and encodes the token. For
                    // example, a url ending in ?a=1 becomes ?a=1&jwt=<token>.
                    builder.appendQueryParameter("jwt", value);
                    if (fragment != null) {
                        FragmentNavigator.openUri(fragment.getContext(), builder.build());
                    } else {
                        FragmentNavigator.openUri(context, builder.build());
                    }
                    return;
                }

                // For plain and SRL links the provider's value replaces the url, so the portal
                // opens the rewritten address. An empty value keeps the original url.
                if (!isJWT && !TextUtils.isEmpty(value)) {
                    data.setUrl(value);
                }

                if (isJWT) {
                    openInsidePortal(fragment, data, value, binderId, folder);
                } else {
                    openInsidePortal(fragment, data, null, binderId, folder);
                }
            }

            @Override
            public void onError(final int errorCode, String errorMsg) {
                Log.e("QuickLinkCallback", "onQuickLinkClick: errorCode={}, errorMsg={}", errorCode, errorMsg);
                ProgressHelper.hideProgress();
                // The provider's error may arrive on any thread, so the dialog is built inside a
                // main-looper Handler and triggered by an empty message.
                final Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        // Only a mapped code of 2 gets the network error title and message; every
                        // other code gets the generic error strings.
                        int error = ErrorMapper.mapErrorCode(errorCode);
                        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(AppContext.getCurrentActivity());
                        if (error == 2) {
                            dialogBuilder.setTitle(AppContext.getString(StringRes.network_error_title))
                                    .setMessage(AppContext.getString(StringRes.network_error_message))
                                    .setPositiveButton(AppContext.getString(StringRes.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                        } else {
                            dialogBuilder.setTitle(AppContext.getString(StringRes.error_title))
                                    .setMessage(AppContext.getString(StringRes.error_message))
                                    .setPositiveButton(AppContext.getString(StringRes.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                        }
                        dialogBuilder.show();
                    }
                };
                handler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Collects identity and link details into a JSON string and stores it with setPostData. A
     * JSONException is only printed, so whatever was put before it is still stored.
     */
    private void buildPayload(String binderId, WebAppLink data) {
        JSONObject json = new JSONObject();
        try{
            if (!TextUtils.isEmpty(binderId)){
                json.put("binder_id", binderId);
            }

            ChatConfig organization = MyProfileInteractorImpl.getInstance().getOrganization();
            // Only one identity key is added, checked in the order email, unique_id, phone_number.
            // For example, with an empty email and a unique id of u1, the payload carries
            // unique_id u1 and no phone number.
            if (!TextUtils.isEmpty(organization.getEmail())) {
                json.put("email", organization.getEmail());
            } else if (!TextUtils.isEmpty(organization.getUniqueId())) {
                json.put("unique_id", organization.getUniqueId());
            } else if (!TextUtils.isEmpty(organization.getPhoneNumber())) {
                json.put("phone_number", organization.getPhoneNumber());
            }

            if (!TextUtils.isEmpty(organization.getDisplayId())) {
                json.put("display_id", organization.getDisplayId());
            }

            if (!TextUtils.isEmpty(data.getName())) {
                json.put("quicklink_title", data.getName());
            }

            if (!TextUtils.isEmpty(data.getDescription())) {
                json.put("quicklink_description", data.getDescription());
            }

            if (!TextUtils.isEmpty(data.getUrl())) {
                json.put("quicklink_url", data.getUrl());
            }
            // org_id and app_language are added without the emptiness checks applied to the other
            // keys.
            json.put("org_id", organization.getOrgId());
            json.put("app_language", LanguageHelper.getAppLanguage(MepClientInternal.getApplication()));
        }catch (JSONException e1){
            e1.printStackTrace();
        }
        data.setPostData(json.toString());

    }

    /**
     * Unlike buildPayload, every non-empty identity field is included. The client user's fields go
     * under a nested client object and the organization's at the top level, both keyed unique_id,
     * email, id, phone_number and display_id. Any exception is printed and the JSON built so far
     * is returned.
     */
    public static String buildLinkParams(User clientUser, String binderId, String url, String quickLinkTitle) {
        ChatConfig organization = MyProfileInteractorImpl.getInstance().getOrganization();
        JSONObject json = new JSONObject();
        try {
            json.put("org_id", organization.getOrgId());
            if (!TextUtils.isEmpty(binderId))
                json.put("binder_id", binderId);
            JSONObject client = new JSONObject();
            String uniqueId = clientUser.getUniqueId();

            if (!TextUtils.isEmpty(uniqueId)) client.put("unique_id", uniqueId);

            String email = clientUser.getEmail();
            if (!TextUtils.isEmpty(email)) client.put("email", email);

            String userId = clientUser.getUserId();
            if (!TextUtils.isEmpty(userId)) client.put("id", userId);

            String phoneNumber = clientUser.getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber))
                client.put("phone_number", phoneNumber);
            String displayId = clientUser.getDisplayId();
            if (!TextUtils.isEmpty(displayId)) client.put("display_id", displayId);
            json.put("client", client);

            String unique_id = organization.getUniqueId();
            if (!TextUtils.isEmpty(unique_id)) json.put("unique_id", unique_id);
            String orgEmail = organization.getEmail();
            if (!TextUtils.isEmpty(orgEmail)) json.put("email", orgEmail);
            String orgUserId = organization.getUserId();
            if (!TextUtils.isEmpty(orgUserId)) json.put("id", orgUserId);
            String orgPhoneNumber = organization.getPhoneNumber();
            if (!TextUtils.isEmpty(orgPhoneNumber))
                json.put("phone_number", orgPhoneNumber);
            String orgDisplayId = organization.getDisplayId();
            if (!TextUtils.isEmpty(orgDisplayId))
                json.put("display_id", orgDisplayId);

            if (!TextUtils.isEmpty(url))
                json.put("quicklink_url", url);

            if (!TextUtils.isEmpty(quickLinkTitle))
                json.put("quicklink_title", quickLinkTitle);

            json.put("app_language", LanguageHelper.getAppLanguage(MepClientInternal.getApplication()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void openInsidePortal(Fragment fragment, WebAppLink quickLinkData, String jwt, String boardId, Folder folder) {
        Log.d("QuickLinkCallback", "openInsidePortal: chatId={}", boardId);

        // A supplied fragment's context takes precedence over the handler's own context.
        Context ctx = fragment != null ? fragment.getContext() : context;
        Intent intent = QuickLinkBrowser.createIntent(ctx, quickLinkData);
        intent.putExtra("chatId", boardId);

        if (!TextUtils.isEmpty(jwt)) {
            intent.putExtra("jwt", jwt);
        }

        // The folder is copied into a BinderFolderVO and marshalled to bytes so it can travel as
        // an intent extra.
        if (folder != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            intent.putExtra("folder", ParcelUtil.marshall(vo));
        }

        // With a fragment, the portal starts for a result with request code 301 and the web-clip
        // action, so the result returns to that fragment. Without a fragment it is a plain start.
        if (fragment != null) {
            intent.putExtra("action", "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
            fragment.startActivityForResult(intent, 301);
        } else {
            ctx.startActivity(intent);
        }
    }
}
