/*
 * Serves as the single access point for interactor objects and runs the background task that
 * downloads term JSON files and loads them into TermStore. Most accessors build a fresh
 * implementation on each call, while the contact and notification interactors are created on first
 * use and then reused by the one shared instance. TermReplacementTask picks the term files from
 * the theme's client and internal terms and the org's workspace term. It fetches each file from
 * the account domain only when the server copy is newer, and re-imports all of them into TermStore
 * when any local file changed since the previous import.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.ui.common.PreferenceUtil;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountProvider;
import core.AppContext;
import app.data.DataManager;
import com.belrazo.meetsdk.ApiCallback;
import app.interactor.BinderRepository;
import app.interactor.BinderInteractorImpl;
import app.interactor.ChatInteractor;
import app.interactor.ChatInteractorImpl;
import app.interactor.ContactInteractor;
import app.interactor.ContactInteractorImpl;
import app.interactor.FileInteractor;
import app.interactor.FileInteractorImpl;
import app.interactor.MeetInteractor;
import app.interactor.MeetInteractorImpl;
import app.interactor.NotificationInteractor;
import app.interactor.NotificationInteractorImpl;
import app.interactor.PageInteractor;
import app.interactor.PageInteractorImpl;
import app.interactor.SessionInteractor;
import app.interactor.SessionInteractorImpl;
import app.interactor.TeamInteractor;
import app.interactor.TeamInteractorImpl;
import app.interactor.VoiceInteractor;
import app.interactor.VoiceInteractorImpl;
import app.io.StreamUtils;
import app.terms.TermStore;
import theme.ThemeManager;
import app.util2.FileUtil;

public class InteractorFactory {
    /**
     * Holds the contact interactor returned by getContactInteractor; it stays null until first
     * requested.
     */
    private ContactInteractorImpl sessionInteractor;
    /**
     * Holds the notification interactor returned by getNotificationInteractor; it stays null until
     * first requested.
     */
    private NotificationInteractorImpl binderInteractor;

    /**
     * The instance is created when InstanceHolder is first loaded, which happens on the first call
     * here.
     */
    public static InteractorFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Starts term replacement on a background thread. The callback gets onCompleted(null) after
     * the task finishes, whether or not any terms changed.
     */
    public void replaceTerms(boolean isOffline, ApiCallback<Void> callback) {
        new TermReplacementTask(isOffline, callback).execute();
    }

    /**
     * Each create method returns a new object per call, so callers that need shared state must
     * keep the instance they receive.
     */
    public ChatInteractor createChatInteractor() {
        return new ChatInteractorImpl();
    }

    public MeetInteractor createMeetInteractor() {
        return new MeetInteractorImpl();
    }

    public BinderRepository createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    public PageInteractor createPageInteractor() {
        return new PageInteractorImpl();
    }

    public VoiceInteractor createVoiceInteractor() {
        return new VoiceInteractorImpl();
    }

    public NotificationInteractor getNotificationInteractor() {
        if(binderInteractor == null) {
            // The notification interactor is given a callback that it can invoke with another
            // callback. Each such call starts a fresh online term replacement, and that inner
            // callback receives its completion.
            binderInteractor = new NotificationInteractorImpl(new ApiCallback<ApiCallback<Void>>() {

                @Override
                public void onCompleted(ApiCallback<Void> term) {
                    new TermReplacementTask(false, term).execute();
                }

                @Override
                public void onError(final int errorCode, final String msg) {
                    Log.e("InteractorFactory", "errorCode={}, message={}", errorCode, msg);
                }
            });
        }
        return binderInteractor;
    }

    public SessionInteractor getSessionInteractor() {
        // Delegates to SessionInteractorImpl's own shared instance instead of caching one here.
        return SessionInteractorImpl.getInstance();
    }

    public FileInteractor createFileInteractor() {
        return new FileInteractorImpl();
    }

    /** The binder-level operations (create a blank workspace, accept a binder...). */
    public app.interactor.BinderTransactionService getTransactionService() {
        // Returns a new object on each call.
        return new app.interactor.UserBinderInteractorImpl();
    }

    public TeamInteractor createTeamInteractor() {
        return new TeamInteractorImpl();
    }

    public ContactInteractor getContactInteractor() {
        // Created on the first call and returned unchanged afterwards.
        if(sessionInteractor == null) {
            sessionInteractor = new ContactInteractorImpl();
        }
        return sessionInteractor;
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private InteractorFactory() {}

    private static class InstanceHolder {
        private static final InteractorFactory INSTANCE = new InteractorFactory();
    }

    /******************************************************************************
     * 1. download term json files
     * 2. parse and save in local cache
     ******************************************************************************/

    public static class TermReplacementTask extends AsyncTask<Void, Void, Void> {
        private final boolean mIsOffline;
        /**
         * Receives onCompleted(null) from onPostExecute; when it is null, nothing is reported.
         */
        private ApiCallback<Void> callback;

        public TermReplacementTask(boolean isOffline, ApiCallback<Void> callback) {
            this.callback = callback;
            mIsOffline = isOffline;
        }

        /**
         * Merges one term file into localesMap. The file's top-level keys are languages, each
         * mapping term keys to strings, and entries are added to any map already stored for that
         * language, so a later file overwrites earlier values for the same key. For example,
         * {"en":{"a":"x"}} merged after {"en":{"a":"y","b":"z"}} leaves en = {a:x, b:z}. A missing
         * file is skipped. A parse error is printed and stops the merge, keeping the entries
         * merged before it.
         */
        private void replaceTermsFromFile(File f, Map<String, Map<String, String>> localesMap) {
            if (!f.exists())
                return;

            Log.d("TermReplacementTask", "replaceFromFile: {} - {}B", f.getName(), f.length());

            try {
                FileReader fileReader = new FileReader(f);
                JSONObject terms;
                try {
                    terms = new JSONObject(StreamUtils.readAll(fileReader));
                } finally {
                    // The reader is closed in finally, so a malformed file does not leave it open.
                    fileReader.close();
                }

                Iterator<String> langsIter = terms.keys();
                while (langsIter.hasNext()) {
                    String lang = langsIter.next();
                    Map<String, String> termsMap = localesMap.get(lang);
                    if (termsMap == null)
                        termsMap = new LinkedHashMap<>();

                    // A language whose value is not a JSON object throws here and ends the merge
                    // through the catch below.
                    JSONObject langJSON = terms.getJSONObject(lang);
                    Iterator<String> contentIter = langJSON.keys();
                    while (contentIter.hasNext()) {
                        String itemKey = contentIter.next();
                        String itemValue = langJSON.getString(itemKey);
                        termsMap.put(itemKey, itemValue);
                    }

                    localesMap.put(lang, termsMap);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the name-to-last-modified pairs that saveLastTermInfo stored in preferences; with
         * nothing saved, the default "[]" gives an empty map. A malformed value is logged, and the
         * entries read before the error are kept. Missing fields default to an empty name and 0.
         */
        private Map<String, Long> loadLastTermInfo() {
            Map<String, Long> lastTermInfo = new ArrayMap<>();
            String json = PreferenceUtil.getString("last_term_info", "[]");
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.optJSONObject(i);
                    lastTermInfo.put(obj.optString("name", ""), obj.optLong("last_modified", 0));
                }
            } catch (JSONException e) {
                Log.e("TermReplacementTask", "malformed last term info [" + json + "]", e);
            }
            return lastTermInfo;
        }

        /**
         * Stores the map as a JSON array of {name, last_modified} objects under the key that
         * loadLastTermInfo reads, writing null times as 0. If building the JSON fails, an empty
         * string is stored, which loadLastTermInfo logs as malformed and reads as an empty map.
         */
        private void saveLastTermInfo(Map<String, Long> lastTermInfo) {
            String json = "";
            try {
                JSONArray array = new JSONArray();
                for (String name: lastTermInfo.keySet()) {
                    Long lastModified = lastTermInfo.get(name);
                    if (lastModified == null)
                        lastModified = 0l;

                    JSONObject obj = new JSONObject();
                    obj.put("name", name);
                    obj.put("last_modified", lastModified);
                    array.put(obj);
                }
                json = array.toString();
            } catch (JSONException e) {
                Log.e("TermReplacementTask", "compose last term info failed", e);
            }
            PreferenceUtil.putString("last_term_info", json);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("TermReplacementTask", "doInBackground: begin, mIsOffline={}", mIsOffline);
            ThemeManager.getInstance().loadTerms();
            Context context = AppContext.getInstance().getContext();
            // Without an application context there is no files directory, so the task stops here;
            // onPostExecute still calls the callback.
            if (context == null)
                return null;

            String internal = ThemeManager.getInstance().getInternalTerm();
            String client = ThemeManager.getInstance().getClientTerm();
            String workspace = DataManager.getInstance().getCurrentUser().getOrg().getWorkspaceTerm();
            Log.d("TermReplacementTask", "internal={}, client={}, workspace={}", internal, client, workspace);

            // A client or internal term that is empty or exactly "Client" / "Internal"
            // (case-sensitive) counts as the default, and no file is fetched for it.
            boolean isTryDefaultClient = false;
            boolean isTryDefaultInternal = false;
            ArrayMap<String, String> termUrls = new ArrayMap<>(3);

            if (TextUtils.isEmpty(client) || client.equals("Client")) {
                isTryDefaultClient = true;
            }
            if (TextUtils.isEmpty(internal) || internal.equals("Internal")) {
                isTryDefaultInternal = true;
            }
            String domain = AccountProvider.getInstance().getDomain();

            // The workspace term counts as the default when it is empty or equals "Workspace" in
            // any case. For example, client "Patient", internal "Internal" and workspace
            // "Workspace" yield the single entry patient.json, fetched from the client folder
            // under the domain's terms path.
            if (TextUtils.isEmpty(workspace) || workspace.equalsIgnoreCase("Workspace")) {
                if (!isTryDefaultClient) {
                    String clientTerms = client.toLowerCase() + ".json";
                    termUrls.put(
                            clientTerms,
                            String.format(
                                    "https://%s/web/assets/terms/android/client/%s",
                                    domain, clientTerms));
                }
                if (!isTryDefaultInternal) {
                    String internalTerms = internal.toLowerCase() + ".json";
                    termUrls.put(
                            internalTerms,
                            String.format(
                                    "https://%s/web/assets/terms/android/internal/%s",
                                    domain, internalTerms));
                }
            } else {
                // With a custom workspace and both other terms at their defaults, only the
                // workspace's conversation file is fetched; for example, workspace "Room" gives
                // room.json.
                if (isTryDefaultClient && isTryDefaultInternal) {

                    String conversationTerms = workspace.toLowerCase() + ".json";
                    termUrls.put(
                            conversationTerms,
                            String.format(
                                    "https://%s/web/assets/terms/android/conversation/%s",
                                    domain, conversationTerms));


                } else {
                    // Otherwise each non-default term is combined with the workspace: workspace
                    // "Room" and client "Patient" give room_patient.json in the
                    // client/conversation folder. The workspace-only file is not fetched in this
                    // case.
                    if (!isTryDefaultClient) {
                        final String clientTerms = workspace.toLowerCase() + "_" + client.toLowerCase() + ".json";
                        termUrls.put(
                                clientTerms,
                                String.format(
                                        "https://%s/web/assets/terms/android/client/conversation/%s",
                                        domain, clientTerms));
                    }

                    if (!isTryDefaultInternal) {
                        final String internalTerms = workspace.toLowerCase() + "_" + internal.toLowerCase() + ".json";
                        termUrls.put(
                                internalTerms,
                                String.format(
                                        "https://%s/web/assets/terms/android/internal/conversation/%s",
                                        domain, internalTerms));
                    }
                }
            }

            // Keyed like termUrls; after the loop it holds each local file's modification time,
            // taken once the download attempt is done.
            Map<String, Long> lastTermInfo = new ArrayMap<>(termUrls.size());
            // download term jsons
            File termsDir = FileUtil.newFile(context.getFilesDir(), "terms");
            termsDir.mkdirs();
            Iterator<String> iterator = termUrls.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                final File localTermFile = FileUtil.newFile(termsDir, key);
                // File.lastModified() is 0 for a file that does not exist yet, so a first run
                // sends If-Modified-Since 0.
                long lastModified = localTermFile.lastModified();

                HttpURLConnection httpCon = null;
                try {
                    httpCon = (HttpURLConnection) new URL(termUrls.get(key)).openConnection();
                    httpCon.setIfModifiedSince(lastModified);
                    // The file is rewritten only when the server's Last-Modified is later than the
                    // local file's time and the response is 200. A missing Last-Modified header
                    // reads as 0 and skips the download.
                    if (httpCon.getLastModified() > lastModified && httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Overwrites the local file by copying the body in 1024-byte chunks; both
                        // streams close when the block ends.
                        try (InputStream input = httpCon.getInputStream(); FileOutputStream output = new FileOutputStream(localTermFile

                        )) {
                            byte[] bytesIn = new byte[1024];
                            int read;
                            while ((read = input.read(bytesIn)) != -1) {                                output.write(bytesIn, 0, read);

                            }
                        }
                    }

                } catch (Exception e) {
                    // A failing URL is logged, and the loop moves on to the next file.
                    Log.e("TermReplacementTask", "process " + termUrls.get(key) + " failed", e);
                } finally {
                    if (httpCon != null)
                        httpCon.disconnect();
                }

                // Recorded even after a failure or a skip, so a file that was never downloaded is
                // recorded as 0.
                lastTermInfo.put(key, localTermFile.lastModified());
            }

            // Holds the times saved by the previous import, which is empty on the first run. A
            // different number of entries, as on a first run or after the selected files change,
            // always leads to a full re-import.
            Map<String, Long> newTermInfo = loadLastTermInfo();
            if (newTermInfo.size() != lastTermInfo.size()) {
                // first time load all terms
            } else {
                boolean isNewer = false;
                iterator = lastTermInfo.keySet().iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    Long lastModified = lastTermInfo.get(name);
                    if (lastModified == null) {
                        lastModified = 0l;
                    }
                    Long newLastModified = newTermInfo.get(name);
                    if (newLastModified == null) {
                        newLastModified = 0l;
                    }
                    // A stored time older than the current file time means the file was downloaded
                    // after the last import; for example, stored 1000 and current 2000 sets
                    // isNewer. A name absent from the stored info compares as 0.
                    if (newLastModified < lastModified) {
                        // term json is newer, re-import all terms
                        isNewer = true;
                        break;
                    }
                }
                // Nothing changed, so TermStore and the saved info stay as they are; onPostExecute
                // still calls the callback.
                if (!isNewer) {
                    Log.d("TermReplacementTask", "doInBackground: end");
                    return null;
                }
            }

            // Merges every file into one map per language; where two files define the same key for
            // a language, the file iterated later wins.
            Map<String, Map<String, String>> translationsMap = new LinkedHashMap<>();
            iterator = lastTermInfo.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                final File localTermFile = FileUtil.newFile(termsDir, name);
                replaceTermsFromFile(localTermFile, translationsMap);
            }

            TermStore.clear();
            iterator = translationsMap.keySet().iterator();
            while (iterator.hasNext()) {
                String lang = iterator.next();
                Map<String, String> map = translationsMap.get(lang);
                TermStore.putTerms(lang, map);
            }
            // Saved only after a full import, so the next run compares against the times that were
            // actually imported.
            saveLastTermInfo(lastTermInfo);
            Log.d("TermReplacementTask", "doInBackground: end");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d("TermReplacementTask", "onPostExecute: ");
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }
}
