package com.zentanex.dreport;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Shows the last pushed headline, which MyGcmListenerService broadcasts with the action
 * "com.zentanex.dreport"; a tap opens it.
 */
public class DrudgeWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (!"com.zentanex.dreport".equals(intent.getAction()))
            return;

        Intent detail = new Intent(context, DetailActivity.class);
        detail.putExtra("news_url", intent.getStringExtra("url"));
        detail.putExtra("news_title", intent.getStringExtra("title"));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_title, intent.getStringExtra("title"));
        // Request code 1 keeps this apart from the notification's PendingIntent (request code 0),
        // which stacks MainActivity under the article.
        views.setOnClickPendingIntent(R.id.widget_title,
                PendingIntent.getActivity(context, 1, detail, PendingIntent.FLAG_UPDATE_CURRENT));

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, DrudgeWidgetProvider.class)), views);
    }
}
