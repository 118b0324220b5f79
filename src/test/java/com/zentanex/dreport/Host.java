package com.zentanex.dreport;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** The part of the Android host that Robolectric leaves out, and the backend stand-in. */
final class Host {
    private Host() {
    }

    static Backend start() throws IOException {
        return start("stubs/backend/feed.json");
    }

    static Backend start(String feedFile) throws IOException {
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Backend.start(feedFile);
    }

    /** Runs the main looper until the condition holds, as the app's background work ends. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of the snackbar shown in that view, or null. */
    static String snackbar(View root) {
        TextView text = (TextView) root.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
