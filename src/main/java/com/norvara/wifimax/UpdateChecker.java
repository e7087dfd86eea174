/*
 * Checks a server for a newer app version and, after user consent or a forced update, downloads
 * the APK to external storage and opens the installer. checkUpdate takes the JSON string returned
 * by fetchUpdateInfo, reads the installed version code, and passes both to parseUpdateInfo.
 * parseUpdateInfo may replace the download URL, then either asks the user or goes straight to the
 * progress dialog. That dialog starts a thread running downloadTask, which posts to the handler:
 * message 1 redraws the progress bar and message 2 installs the APK if its signatures match the
 * running app.
 */
package com.norvara.wifimax;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UpdateChecker {
    private ProgressBar progressBar;
    private Dialog updateDialog;
    private Dialog progressDialog;
    private Context context;

    /**
     * Static, so these outlive the instance and let a later download in the same process resume:
     * totalLength is the size the file on disk was started for, and downloadedLength is the number
     * of bytes written to it.
     */
    private static int totalLength;
    private static int downloadedLength;
    /**
     * Percentage from 0 to 100, written by the download thread and read when message 1 reaches the
     * handler.
     */
    private int progress;
    private Thread downloadThread;

    /**
     * Static and replaced by parseUpdateInfo whenever the server sends a non-empty url.
     */
    private static String apkUrl = "http://updates.example/app/app.apk";
    private static final String saveDir = Environment.getExternalStorageDirectory().getPath() + "//";
    private static final String apkPath = saveDir + "UpdateYishuQianmingRelease.apk";
    public String updateUrl = "http://updates.example/app/update.php";
    private String updateMessage = "有可用的升级，立即更新?\n\n版本已全面升级啦,为了运行更流畅,更完善的功能,请更新后继续使用吧~~~";
    /**
     * Set by the progress dialog's cancel button and checked after each chunk is written, so the
     * download stops at a chunk boundary.
     */
    private boolean cancelled = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this checker, so
     * progress and install run there rather than on the download thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens a first connection only to learn the content length. A length of -1, meaning none was
     * sent, or 0 skips everything.
     */
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int contentLength = urlConnection.getContentLength();
                urlConnection.disconnect();

                if (contentLength > 0) {
                    File dir = new File(saveDir);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    // A missing file makes the remembered counts stale, so both are zeroed, which
                    // forces a full download.
                    File file = new File(apkPath);
                    if (!file.exists()) {
                        file.createNewFile();
                        downloadedLength = 0;
                        totalLength = 0;
                    }

                    // When both counts already equal contentLength, the file is complete, and the
                    // else branch only reports 100% and installs.
                    if (totalLength != contentLength || downloadedLength != contentLength) {
                        url = new URL(apkUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        FileOutputStream outputStream;
                        // Resume a partial download when the same file size is still expected
                        if (totalLength == contentLength && contentLength > downloadedLength) {
                            // Example: contentLength 5000, totalLength 5000, downloadedLength 2048
                            // appends to the file and requests bytes=2048-. Any other size
                            // restarts from zero.
                            outputStream = new FileOutputStream(file, true);
                            urlConnection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
                        } else {
                            outputStream = new FileOutputStream(file);
                            downloadedLength = 0;
                            totalLength = contentLength;
                        }
                        InputStream inputStream = urlConnection.getInputStream();
                        // A server that ignores the Range header sends the whole file again
                        if (downloadedLength > 0 && urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            outputStream.close();
                            outputStream = new FileOutputStream(file);
                            downloadedLength = 0;
                        }

                        // Starting from the bytes already on disk keeps the percentage whole-file
                        // based. With 2048 resumed plus one 1024 read of 5000, 3072/5000*100 =
                        // 61.44, which truncates to 61.
                        int i = 0;
                        if (downloadedLength > 0) {
                            i = downloadedLength;
                        }

                        byte[] buffer = new byte[1024];
                        do {
                            int bufferLength = inputStream.read(buffer);
                            // Math.max keeps the -1 returned at end of stream from lowering the
                            // count.
                            i += Math.max(bufferLength, 0);
                            progress = (int) ((((float) i) / contentLength) * 100);
                            handler.sendEmptyMessage(1);
                            // End of stream marks the file complete, so a later run takes the skip
                            // branch, and message 2 triggers installation.
                            if (bufferLength <= 0) {
                                downloadedLength = contentLength;
                                handler.sendEmptyMessage(2);
                                break;
                            }
                            outputStream.write(buffer, 0, bufferLength);
                            // Updated only after each write, so after a cancel it still equals the
                            // bytes in the file and the next run can resume.
                            downloadedLength += bufferLength;
                        } while (!cancelled);

                        outputStream.close();
                        inputStream.close();
                    } else {
                        progress = 100;
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(2);
                    }
                }
            } catch (MalformedURLException e) {
                // Failures are only printed and no message is sent, so the progress dialog stays
                // open and nothing is installed.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * The confirm button opens the progress dialog, which starts the download. The other button
     * only dismisses.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("软件版本更新");
        builder.setMessage(updateMessage);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showProgressDialog();
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Stores the inflated ProgressBar before starting the thread, because message 1 dereferences
     * it.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新");
        View view = LayoutInflater.from(context).inflate(R.layout.progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        builder.setView(view);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelled = true;
            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        startDownload();
    }

    /**
     * Clears a previous cancel so the new thread does not stop after its first chunk. Every call
     * starts another thread.
     */
    private void startDownload() {
        cancelled = false;
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * Does nothing when the file is missing or hasSameSigner fails, and gives no feedback to the
     * user.
     */
    private void installApk() {
        File file = new File(apkPath);
        if (file.exists() && hasSameSigner(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive");
            this.context.startActivity(intent);
        }
    }

    /**
     * Returns false for an unreadable archive, one with no signatures, or one whose package name
     * differs from this app's. Any exception also returns false.
     */
    private boolean hasSameSigner(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Set equality ignores order, so the two signature lists must hold the same signatures
            // in any order.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns 0 on failure or a non-positive code, so any server versionCode of 1 or more then
     * counts as newer.
     */
    public int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            if (pInfo.versionCode > 0) {
                versionCode = pInfo.versionCode;
            }
        } catch (Exception e) {
        }
        return versionCode;
    }

    public String fetchUpdateInfo() {
        return fetchContent(this.updateUrl);
    }

    /**
     * Sends a POST with no body and reads the reply as UTF-8 lines, appending a newline after
     * each. Any exception returns the empty string, which checkUpdate ignores.
     */
    public String fetchContent(String urlString) {
        String response = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(urlString);
            HttpResponse httpResponse = httpClient.execute(request);

            InputStream inputStream = httpResponse.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( inputStream, "utf-8"));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    stringBuilder.append(line + "\n");
                } else {
                    inputStream.close();
                    return stringBuilder.toString();
                }
            }
        } catch (Exception e) {

        }
        return response;
    }

    /**
     * All four keys are required. A missing or mistyped key throws before apkUrl is touched, and
     * the catch leaves everything unchanged with no dialog.
     */
    public void parseUpdateInfo(String json, int currentVersionCode) {
        try {
            JSONObject updateInfo = new JSONObject(json);
            int newVersionCode = updateInfo.getInt("versionCode");
            String newVersionName = updateInfo.getString("versionName");
            String apkUrl = updateInfo.getString("url");
            int forceUpdate = updateInfo.getInt("force");

            if (apkUrl.length() != 0) {
                UpdateChecker.apkUrl = apkUrl;
            }

            if (newVersionCode > currentVersionCode) {
                // Example: server versionCode 12, installed 11 and force 1 start the download
                // immediately, with no prompt. force 0 asks first.
                if (forceUpdate > 0) {
                    showProgressDialog();
                } else {
                    promptUpdate();
                }
            }
        } catch (Exception e) {
        }
    }

    public void promptUpdate() {
        showUpdateDialog();
    }

    public void checkUpdate(String json) {
        // An empty string, which is what a failed fetch returns, means no check is made.
        if (json.length() != 0) {
            int currentVersionCode = getVersionCode(this.context);
            parseUpdateInfo(json, currentVersionCode);
        }
    }
}
