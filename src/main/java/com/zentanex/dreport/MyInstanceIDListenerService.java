/*
 * Reacts to a refreshed Firebase instance ID token in four steps. It subscribes to the headlines
 * topic and, on Oreo and later, creates the default notification channel if it is missing. It then
 * saves the token under fcmid and posts it to the backend. sendTokenToServer reports success only
 * for an HTTP 200 reply, and any failure is logged and not retried.
 */
package com.zentanex.dreport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zentanex.dreport.util.VersionHelper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handler service for when Instance ID tokens are updated
 */
public final class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    //used to send the registration token to the backend server
    protected boolean sendTokenToServer(String token) {
        // Stays false unless the POST completes with status 200; every exception also ends in
        // false.
        boolean sent = false;
        try {
            URL url = new URL("https://headlines-backend.example/c2dmregister");
            String urlParameters = "r=" + token;

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The user agent joins the package name and the app's version code.
            conn.setRequestProperty("User-Agent", "com.zentanex.dreport:" + VersionHelper.getVersionCode(this));

            // Enabling output is what lets the connection send the form data as a request body.
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // Reading the response code completes the request if it has not been sent yet, and
            // blocks until the status arrives.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                sent = true;
            }
        } catch (Exception e) {
            Log.e("DRUDGE", "Failed update of c2dm", e);
        }
        return sent;
    }

    @Override
    public void onTokenRefresh() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The topic subscription is renewed on each refresh, whether or not the backend post later
        // succeeds.
        FirebaseMessaging.getInstance().subscribeToTopic("headlines");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when absent, so the settings of an existing channel are
            // left as they are.
            if (notificationManager.getNotificationChannel("default") == null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "default", "Headlines and Sirens", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setDescription("Notification of all headlines and siren");
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d("DRUDGE", "Refreshed token");
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            // The token is saved before the upload, so it stays stored even when the backend post
            // fails.
            edit.putString("fcmid", token);
            edit.apply();
            if (sendTokenToServer(token)) {
                Log.i("DRUDGE", "GCM registration token sent");
            } else {
                Log.w("DRUDGE", "GCM backend registration failed");
            }
        } catch (Exception e) {
            Log.e("DRUDGE", "GCM failed to complete token refresh", e);
            // This flag is written only here, and only as false, when fetching or saving the token
            // throws; upload failures are caught inside sendTokenToServer and never reach this
            // path.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
