/*
 * Gathers logs on a background thread and hands the resulting zip to a listener or to an email
 * chooser. Both entry points run the same steps in order. They dump logcat to log.txt in the files
 * directory, ask the SDK client for its log files, and append log.txt. Everything is then zipped
 * into a fixed-name file in the app log directory. The zip's absolute path reaches the main thread
 * only if the file exists and is readable; otherwise an "Attachment Error" toast is shown.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import core.AppContext;
import app.client.SdkClient;
import app.base.StringHelper;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.text.TextUtil;

public class LogExporter {

    private static final String TAG = "p0";
    /**
     * Receives the zip's absolute path and, as the second argument, its file name.
     */
    public interface LogReadyListener {
        void onLogsReady(String path, String prefix);
    }

    public static void prepareLogs(Context context, final LogReadyListener listener) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                File applicationLog = FileHelper.childFile(context.getFilesDir(), "log.txt");
                try {
                    // A failed logcat dump is only printed; log.txt is still added to the list of
                    // files to zip.
                    LogcatUtil.saveLogcat(applicationLog);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<File> files = collectLogFiles();
                files.add(applicationLog);
                File tarLogZipDir = FileHelper.fromPath(AppContext.getLogDir());
                File zipFile = zipFiles(tarLogZipDir, files.toArray(new File[0]));
                // Null here makes onPostExecute show the error toast instead of delivering a path.
                return zipFile.exists() && zipFile.canRead() ? zipFile.getAbsolutePath() : null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG, "onPostExecute: logPath={}", logPath);
                if (TextUtil.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                File logFile = FileHelper.fromPath(logPath);
                if (logFile.exists() && listener != null) {
                    // The listener is called only if the zip still exists and a listener was
                    // given.
                    listener.onLogsReady(logPath, logFile.getName());
                }
            }
        };
        task.execute();
    }


    // asks the SDK client for its log files and collects them
    private static ArrayList<File> collectLogFiles() {
        // The returned list holds only what the response callback has appended by the time
        // sendRequest returns; each call uses a fresh random UUID as the request id.
        final ArrayList<File> files = new ArrayList<>();

        SdkClient client = AppContext.getSdkClient();
        Request request = new Request("GET_LOG");
        request.addArg("aaa", "bbb");
        request.setRequestId(UUID.randomUUID().toString());
        client.sendRequest(request, (response, responseId) -> appendServerLogFiles(files, response, responseId));


        return files;
    }


    /**
     * Adds nothing unless the response succeeded and carries a non-null "files" string list; each
     * entry becomes a File by path, with no existence check.
     */
    private static void appendServerLogFiles(final ArrayList<File> files, Response response, String responseId) {
        if (response.getStatus() != Response.ResponseStatus.SUCCESS) {
            return;
        }

        ResponseData data = response.getData();
        if (data == null) {
            return;
        }

        List<String> logfiles = data.getStringList("files");
        if (logfiles == null) {
            return;
        }

        for (String file : logfiles) {
            files.add(FileHelper.fromPath(file));
        }
    }



    public static void emailLogs(final Context context, final String subject,
                                  final String content, final String account) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                File applicationLog = FileHelper.childFile(context.getFilesDir(), "log.txt");
                try {
                    LogcatUtil.saveLogcat(applicationLog);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<File> files = collectLogFiles();
                files.add(applicationLog);
                File tarLogZipDir = FileHelper.fromPath(AppContext.getLogDir());
                File zipFile = zipFiles(tarLogZipDir, files.toArray(new File[0]));
                return zipFile.exists() && zipFile.canRead() ? zipFile.getAbsolutePath() : null;
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG, "onPostExecute: logPath={}", logPath);
                if (TextUtil.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");
                // EXTRA_EMAIL is added only for a non-empty account, so no recipient is preset
                // otherwise.
                if (!StringHelper.isNullOrEmpty(account)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{account});
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, content);
                File logFile = FileHelper.fromPath(logPath);
                // The chooser opens only if the zip still exists; the attachment is a URI that
                // UriHelper builds for the file.
                if (logFile.exists()) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, UriHelper.getUri(AppContext.getAppContext(), logFile));
                    context.startActivity(Intent.createChooser(emailIntent, "Email Logs.."));
                }
            }
        };
        task.execute();
    }


    /**
     * Always returns the target file, even when nothing was zipped. With null or empty inputs no
     * zip call happens, so the file may not exist, and the callers check that. Both callers pass
     * at least log.txt.
     */
    public static File zipFiles(File dstDir, File[] inputs) {
        File zipFile = FileHelper.childFile(dstDir, "AcmeProductionLogs.zip");
        if (inputs != null && inputs.length > 0) {
            PendingCallback.zip(inputs, zipFile);
        }
        return zipFile;
    }

}
