/*
 * Turns each incoming push message into a widget update and, unless the user turned it off, a
 * system notification. The data keys t, u and i carry the title, the article url and an optional
 * image url, each URL-decoded when possible. Tapping the notification opens DetailActivity for
 * that url on top of MainActivity. On devices before Oreo the stored vibrate and sound preferences
 * shape the alert.
 */
package com.zentanex.dreport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyGcmListenerService extends FirebaseMessagingService {


    /**
     * Fetches the image synchronously on the calling thread and returns null when the request
     * fails or the body is missing; try-with-resources closes the response after decoding.
     */
    private Bitmap downloadBitmap(String src) {
        OkHttpClient httpClient = new OkHttpClient().newBuilder().build();

        Request request = new Request.Builder()
                .url(src)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.body() != null) {
                return BitmapFactory.decodeStream(response.body().byteStream());
            }
        } catch (IOException e) {
            Log.w("DRUDGE", e.getMessage());
        }
        return null;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> msgData = message.getData();
        String title;
        String url;
        String imgUrl;
        try {
            // A missing key makes decode throw, and the fallback then stores the raw value, which
            // is null; a malformed escape likewise falls back to the undecoded text.
            title = URLDecoder.decode(msgData.get("t"), "UTF-8");
        } catch (Exception e) {
            title = msgData.get("t");
        }
        try {
            url = URLDecoder.decode(msgData.get("u"), "UTF-8");
        } catch (Exception e) {
            url = msgData.get("u");
        }
        try {
            imgUrl = URLDecoder.decode(msgData.get("i"), "UTF-8");
        } catch (Exception e) {
            imgUrl = msgData.get("i");
        }
        // The widget broadcast goes out before the preference check, so the widget updates even
        // when notifications are off.
        Intent widget = new Intent(this, DrudgeWidgetProvider.class);
        widget.putExtra("url", url);
        widget.putExtra("title", title);
        widget.setAction("com.zentanex.dreport");
        this.sendBroadcast(widget);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Notifications are on unless the m_notify preference was explicitly set to false.
        if (!prefs.getBoolean("m_notify", true)) {
            return;
        }
        // Posts to the channel with id default; on Oreo and later that channel must already exist,
        // and onTokenRefresh in the instance ID service creates it.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.drawable.ic_notify)
                        .setTicker(title)
                        .setShowWhen(true)
                        .setColor(12140)
                        .setAutoCancel(true)
                        .setContentText(title);
        // The image and the large icon are attached only from Lollipop on; when an image url is
        // present, the big picture takes the place of the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (imgUrl != null) {
                try {
                    Bitmap bitmap = downloadBitmap(imgUrl);
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                } catch (Exception e) {
                    Log.e("DRUDGE", e.getMessage(), e);
                }
            } else builder.setLargeIcon(
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }

        Intent resultIntent = new Intent(this, DetailActivity.class);
        Intent mainIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("news_url", url);
        resultIntent.putExtra("news_title", title);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // MainActivity sits beneath the detail screen, so pressing back from the detail lands in
        // the main list instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this).
                addNextIntent(mainIntent).addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // From Oreo on, the channel decides sound and vibration, so these preferences are applied
        // only below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //for less than oreo

            if (prefs.getBoolean("m_vibrate", false)) {
                builder.setVibrate(new long[]{100, 10, 100, 10});
                builder.setLights(0xff0AFAFF, 200, 5000);
            }
            if (prefs.getBoolean("m_sound", false)) {
                // Each code selects a bundled raw sound or the system default; an unknown code
                // leaves the sound unset.
                switch (prefs.getString("s_sound", "si")) {
                    case "si":
                        builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getPackageName() + "/" + R.raw.si));
                        break;
                    case "bk":
                        builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getPackageName() + "/" + R.raw.bk));

                        break;
                    case "gl":
                        builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getPackageName() + "/" + R.raw.gl));

                        break;
                    case "de":
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        break;
                    case "im":
                        builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getPackageName() + "/" + R.raw.im));
                        break;
                }
            }
        }

        Notification notification = builder.build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(1, notification);



    }

}
