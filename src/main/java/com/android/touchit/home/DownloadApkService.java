/*
 * Downloads APKs one at a time in the background and hands each finished file to the system
 * installer. onStartCommand either starts a download or, while isDownloading is set, appends the
 * request to the static downloadQueue. Each download runs a DownloadRunnable that posts a progress
 * notification and launches DownloadFileFromURL. That task's callbacks broadcast progress, failure
 * or completion, and onPostExecute polls the queue to start the next request. The current app's
 * id, link and name live in instance fields shared by all these steps, so they must change only
 * after the previous download has ended.
 */
package com.android.touchit.home;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.android.touchit.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class DownloadApkService extends Service {
    private NotificationManager notificationManager = null;
    /**
     * Held so onDestroy and onTaskRemoved can cancel the running download.
     */
    AsyncTask<String, String, String> asyncTask = null;
    /**
     * Path of the file being written; downloadFile sets it and the completion broadcast carries
     * it.
     */
    String downloadLocation;
    String appId = null;
    String appLink = null;
    String appName = null;
    String isApkFromServer = null;
    /**
     * Set before a download starts and cleared in onPostExecute (success or fail) and in
     * onCancelled; while true, new requests are queued instead of started.
     */
    public boolean isDownloading = false;

    /**
     * Static, so queued requests stay in the process even if this service instance is destroyed
     * and recreated.
     */
    public static Queue<QueueData> downloadQueue = new LinkedList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Queue", "queue");
        // A request that arrives mid-download is queued with only its id, link, server flag and
        // name; onPostExecute starts it when the current download ends.
        if(isDownloading) {
            QueueData queueData = new QueueData();
            queueData.setAppId(intent.getStringExtra(Constants.COM_APP_ID));
            queueData.setAppLink(intent.getStringExtra(Constants.COM_APP_LINK));
            queueData.setIsApkFromServer(intent.getStringExtra(Constants.COM_APK_FROM_SERVER));
            queueData.setAppName(intent.getStringExtra(Constants.COM_APP_NAME));
            downloadQueue.add(queueData);
        } else {
            appId = intent.getStringExtra(Constants.COM_APP_ID);
            appLink = intent.getStringExtra(Constants.COM_APP_LINK);
            appName = intent.getStringExtra(Constants.COM_APP_NAME);
            isApkFromServer = intent.getStringExtra(Constants.COM_APK_FROM_SERVER);
            // Set before the thread starts, so a second start command that arrives right away is
            // queued instead of running alongside this download.
            isDownloading = true;
            new Thread(new DownloadRunnable()).start();
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // intent.
        return START_NOT_STICKY;

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Notification id 0 is the single progress notification that every download reuses.
        if (notificationManager != null)
            notificationManager.cancel(0);
        if (asyncTask != null)
            asyncTask.cancel(true);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class DownloadRunnable implements Runnable {

        @Override
        public void run() {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // setProgress(0, 0, true) shows an indeterminate bar; the percentage goes out only by
            // broadcast and never updates this notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    DownloadApkService.this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(appName)
                    .setProgress(0, 0, true)
                    .setContentText("downloading...")
                    .setOngoing(true)
                    .setAutoCancel(true);

            Log.d("Hay12", "DCM12");
            // On Android O and later a notification needs a channel, so the builder gets the
            // channel id and the channel is created before notify is called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "com.android.touchit";
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "com.android.touchit";
                String channelName = "touchit";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            if (notificationManager != null)
                notificationManager.notify(0, builder.build());
            // The task is stored so onDestroy and onTaskRemoved can cancel it; doInBackground
            // receives appLink as f_url[0].
            asyncTask = new DownloadFileFromURL().execute(appLink);
        }
    }

    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Broadcasts 0 percent at once, so listeners can show progress before the first byte
            // arrives.
            isDownloading = true;
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_DOWNLOADING_APK);
            intent.putExtra(Constants.COM_APP_ID, appId);
            intent.putExtra(Constants.COM_APK_DOWNLOAD_PERCENTAGE, "0");
            sendBroadcast(intent);
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Only the first URL is used.
            return downloadFile(f_url[0]);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_DOWNLOADING_APK);
            intent.putExtra(Constants.COM_APP_ID, appId);
            intent.putExtra(Constants.COM_APK_DOWNLOAD_PERCENTAGE, progress[0]);
            sendBroadcast(intent);
        }

        @Override
        protected void onCancelled(String result) {
            isDownloading = false;
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_DOWNLOADING_APK_FAILED);
            intent.putExtra(Constants.COM_APP_ID, appId);
            sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(String result) {
            // Removes the progress notification for both outcomes before branching.
            notificationManager.cancel(0);
            if (result.equals("success")) {
                Intent intent = new Intent();
                intent.setAction(Constants.ACTION_DOWNLOADING_APK_COMPLETE);
                intent.putExtra(Constants.COM_APP_ID, appId);
                intent.putExtra(Constants.DOWNLOAD_LOCATION, downloadLocation);
                sendBroadcast(intent);
                isDownloading = false;
                // Rebuilds the same path that downloadFile stored in downloadLocation, from the
                // same appName.
                String path = Environment.getExternalStorageDirectory() + "/download/" + appName + ".apk";
                File sdCardPathFile = new File(path);
                installApk(sdCardPathFile);
            } else if(result.equals("fail")) {
                isDownloading = false;
                Intent intent = new Intent();
                intent.setAction(Constants.ACTION_DOWNLOADING_APK_FAILED);
                intent.putExtra(Constants.COM_APP_ID, appId);
                sendBroadcast(intent);
            }

            // Start the next queued download, if any
            if(!downloadQueue.isEmpty()) {
                // poll removes the head, so queued requests run once each in arrival order; the
                // fields are reloaded before DownloadRunnable reads them.
                QueueData data = downloadQueue.poll();
                appId = data.getAppId();
                appLink = data.getAppLink();
                appName = data.getAppName();
                isApkFromServer = data.getIsApkFromServer();
                new Thread(new DownloadRunnable()).start();
            }
        }

        @NonNull
        private String downloadFile(String f_url) {
            // The target is the external storage directory plus /download/<appName>.apk; for
            // appName "Notes" that is .../download/Notes.apk, and an existing file of that name is
            // deleted before writing.
            downloadLocation = Environment.getExternalStorageDirectory() + "/download/" + appName + ".apk";
            File file = new File(downloadLocation);
            // The canonical-path check rejects names that resolve outside the download folder,
            // such as an appName of "../x", before anything is deleted or written.
            if (!isInDownloadFolder(file)) {
                return "fail";
            }
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            int count;
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                // Only spaces are percent-encoded; any other character in the link is passed to
                // URL unchanged.
                String modifiedFilePath = f_url.replace(" ", "%20");
                URL url = new URL(modifiedFilePath);
                conn = (HttpURLConnection) url.openConnection();
                // Asking for identity encoding keeps the body uncompressed, so the content length
                // matches the bytes read; it is -1 when the server sends no length.
                conn.setRequestProperty("Accept-Encoding", "identity");
                int lengthOfFile = conn.getContentLength();
                conn.connect();

                inputStream = new BufferedInputStream(conn.getInputStream());
                outputStream = new FileOutputStream(downloadLocation);

                byte data[] = new byte[16384];
                long total = 0;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Example: 819200 of 1638400 bytes gives 50, a multiple of 5, so "50" is
                    // published. Reads of up to 16 KB can repeat a multiple or jump past one. The
                    // division is in double, so a length of 0 or -1 cannot throw, and the
                    // lengthOfFile > 0 test keeps those cases from publishing.
                    int percentage = (int) (total * 100.0 / lengthOfFile);
                    if (lengthOfFile > 0 && (percentage % 5) == 0) {
                        publishProgress("" + percentage);
                    }
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                return "success";
            } catch (Exception e) {
                // A broken download keeps no stream open and no partial file
                try {
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                file.delete();
                return "fail";
            } finally {
                // Runs on every path, including the returns inside try and catch.
                if (conn != null)
                    conn.disconnect();
            }
        }

        private boolean isInDownloadFolder(File file) {
            try {
                File baseDir = new File(Environment.getExternalStorageDirectory(), "download");
                // The appended separator stops a sibling such as download2 from passing as a path
                // inside download.
                return file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }

    public void installApk(File apkFile) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), "com.android.touchit.fileprovider", apkFile);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                // Started from a service, so a new task is required
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // Before N the file URI is passed directly with the APK MIME type; NEW_TASK is
                // needed because this runs outside an activity.
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                promptInstall.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(promptInstall);
            }
        } catch (Exception e) {
            // Install errors are only printed; the completion broadcast has already gone out by
            // this point.
            e.printStackTrace();
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away cancels the notification and the running task the same way
        // onDestroy does; a task cancelled before it finishes then goes to onCancelled and sends a
        // failure broadcast.
        if (notificationManager != null)
            notificationManager.cancel(0);
        if (asyncTask != null)
            asyncTask.cancel(true);
    }
}
