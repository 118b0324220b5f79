/*
 * Drives the app's push handling end to end under Robolectric. Each test gets a fresh backend
 * server, the app's notification manager and one home-screen widget of the app's provider. It then
 * starts one of the app's Firebase services with the event intent the Firebase service stubs
 * answer to. deliver waits until the stub's worker thread has run the app's handler and stopped
 * the service, then drains the main looper so work posted there is done before any assertion. The
 * tests then read the posted notification, the widget's rendered views, saved preferences and what
 * the backend recorded.
 */
package com.zentanex.dreport;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Backend backend;
    private Context context;
    private NotificationManager notifications;
    private ShadowAppWidgetManager widgets;
    private int widget;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The widget id is kept so widgetTitle and the click check look at this one instance of
        // the app's widget layout.
        widget = widgets.createWidget(DrudgeWidgetProvider.class, R.layout.widget);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so this test's server is closed here and never
        // reused.
        backend.stop();
    }

    /** Starts the service with the event as the Firebase stand-in is started, and waits for it. */
    private static void deliver(Class<? extends Service> service, Intent event) throws Exception {
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1. The Firebase
        // service stubs run the app's handler on a new thread and then call stopSelf with that id,
        // which is the moment isStoppedBySelf reports.
        final Service started = Robolectric.buildService(service, event).create().startCommand(0, 1).get();
        Host.waitFor(() -> shadowOf(started).isStoppedBySelf());
        // Anything the handler posted to the main thread runs only when the main looper is idled
        // here, and every assertion comes after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void push(String title, boolean picture) throws Exception {
        // The action must be the messaging event: for any other action the stub just stops itself
        // without calling onMessageReceived. The extras become the RemoteMessage data map, where t
        // is the headline, u the article link and i the optional picture.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("t", title);
        message.putExtra("u", "https://news.example/pushed");
        if (picture)
            message.putExtra("i", "http://127.0.0.1:" + System.getProperty(Backend.PORT_PROPERTY) + "/photo.png");
        deliver(MyGcmListenerService.class, message);
    }

    private String widgetTitle() {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_title)).getText().toString();
    }

    @Test
    public void aPushedHeadlineIsNotifiedWithItsPictureAndShownOnTheWidget() throws Exception {
        // The title is sent form-encoded and must come out decoded: + becomes a space and %26 an
        // ampersand, so Rates+rise+%26+fall shows as Rates rise & fall on both the notification
        // and the widget.
        push("Rates+rise+%26+fall", true);

        // The app posts under notification id 1, and the second push below reads id 1 again, so it
        // sees whatever the latest push left there.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Rates rise & fall", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.get(NotificationCompat.EXTRA_PICTURE));
        // The content intent must carry a two-intent stack, MainActivity under DetailActivity,
        // with the pushed link on the top intent under news_url.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(2, stack.length);
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(DetailActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("https://news.example/pushed", stack[1].getStringExtra("news_url"));

        assertEquals("Rates rise & fall", widgetTitle());
        View shown = widgets.getViewFor(widget).findViewById(R.id.widget_title);
        // Clicking the rendered title fires the widget's pending intent. Robolectric records the
        // resulting activity start, which must open DetailActivity with both the link and the
        // decoded title.
        shown.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://news.example/pushed", opened.getStringExtra("news_url"));
        assertEquals("Rates rise & fall", opened.getStringExtra("news_title"));

        // With no picture, the notification must drop the picture extra yet still carry a large
        // icon.
        push("No picture", false);
        notification = shadowOf(notifications).getNotification(1);
        assertNull(notification.extras.get(NotificationCompat.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void withNotificationsOffOnlyTheWidgetIsUpdated() throws Exception {
        // commit writes synchronously, so the preference is false before the service reads it.
        // With m_notify off, no notification may be posted, but the widget must still update.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("m_notify", false).commit();
        push("Quiet headline", true);
        assertEquals("Quiet headline", widgetTitle());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aTokenRefreshSubscribesCreatesTheChannelStoresAndSendsTheToken() throws Exception {
        // The instance-id stub calls onTokenRefresh only for this action. The app's handler must
        // then create the default channel, subscribe to headlines, save the token as fcmid and
        // post it to the backend's registration path, which records it in tokens.
        deliver(MyInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        // The stub returns one token fixed for the life of the process, so this equals the token
        // the refresh handler read.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(notifications.getNotificationChannel("default"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("headlines"));
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(context).getString("fcmid", null));
        assertTrue(backend.tokens.contains(token));
    }
}
