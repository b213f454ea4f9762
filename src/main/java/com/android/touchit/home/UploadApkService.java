/*
 * Uploads one APK file to a fixed HTTP endpoint as a multipart form. onStartCommand reads the app
 * id and file path from the start Intent into the service's fields, then starts a new thread whose
 * runnable calls uploadApk, which reads those same fields. The result is only logged; nothing is
 * reported back to the caller.
 */
package com.android.touchit.home;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadApkService extends Service{
    private static String UPLOAD_APK_URL = "http://uploads.example/api/Upload_apk.php";
    private static final String REQ_APP_ID = "appid";
    private static final String REQ_APK_FILE = "apk";
    String appId = null;
    String apkFilePath = null;
    File apkFile = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The Intent must carry the file path extra: with no path, new File(null) throws
     * NullPointerException.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appId = intent.getStringExtra(Constants.COM_APP_ID);
        apkFilePath = intent.getStringExtra(Constants.COM_APK_FILE_PATH);
        apkFile = new File(apkFilePath);
        // The upload runs on its own thread because OkHttp's execute() blocks, and Android forbids
        // network calls on the main thread.
        Thread thread = new Thread(new UploadRunnable());
        thread.start();
        // START_NOT_STICKY means the system will not recreate the service for this request if it
        // is killed.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Two form parts: "appid" holds the id as text, and "apk" streams the file under its own name
     * with the APK MIME type.
     */
    private void uploadApk(){
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(REQ_APP_ID, appId)
                .addFormDataPart(REQ_APK_FILE, apkFile.getName(),
                        RequestBody.create(MediaType.parse("application/vnd.android.package-archive"), apkFile))
                .build();
        Request request = new Request.Builder().url(UPLOAD_APK_URL).post(requestBody).build();
        // try-with-resources closes the response. Any HTTP status, including errors, counts as a
        // completed call and is logged by code, while an IOException is logged without any retry.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            Log.d("UploadApk", appId + " uploaded: " + response.code());
        } catch (IOException e) {
            Log.e("UploadApk", appId + " not uploaded", e);
        }
    }

    class UploadRunnable implements Runnable {
        @Override
        public void run() {
            uploadApk();
        }
    }
}
