/*
 * Builds the activity the manifest's launcher intent names and waits for the first feed load. It
 * then prints every tab's rows by binding each into a fresh holder and draws the window into a
 * PNG.
 */
package com.zentanex.dreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.Backend;

/**
 * Starts the app as the launcher would, against the backend stand-in serving the feed file named
 * by -Dfeed, prints the rows of each tab and saves a screenshot to target/start.png. It is the
 * README's start command, not a test: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dfeed, the server serves the bundled sample feed. The path is relative to the
        // working directory.
        Backend backend = Host.start(System.getProperty("feed", "stubs/backend/feed.json"));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launcher intent rather than being named here, so the run
        // follows whatever activity the manifest marks as launcher. setup() takes it through
        // create, start and resume and makes it visible.
        Class<? extends Activity> launched = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launched, launcher).setup().get();

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.listview);
        final View coordinator = activity.findViewById(R.id.coordinator_layout);
        // Loading counts as done when the list has rows or Host.snackbar finds a message. Any such
        // message is printed, so a load that shows one instead of rows still reports it.
        Host.waitFor(() -> list.getAdapter().getItemCount() > 0 || Host.snackbar(coordinator) != null);
        if (Host.snackbar(coordinator) != null) System.out.println(Host.snackbar(coordinator));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // The shown tab is noted so it can be restored before the screenshot.
        int shown = pager.getCurrentItem();
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            pager.setCurrentItem(tab);
            System.out.println("== " + tabs.getTabAt(tab).getText());
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Each row gets its own new holder, bound off-screen, so every item prints and not
                // only those the list has laid out.
                NewsAdapter.ItemViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                // A holder with an imageView is marked [picture], and blank-line breaks in the row
                // text become " | " so each row prints on one line.
                System.out.println((row.imageView != null ? "[picture] " : "") + row.textView.getText().toString().replace("\n\n", " | "));
            }
        }
        pager.setCurrentItem(shown);
        Thread.sleep(500);
        Host.waitFor(() -> true);

        View screen = activity.getWindow().getDecorView();
        // The class's NATIVE graphics mode is what makes this draw real pixels. The bitmap takes
        // the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        backend.stop();
    }
}
