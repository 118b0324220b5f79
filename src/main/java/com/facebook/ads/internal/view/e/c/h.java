/*
 * A view that holds a 25 dp child e, starts hidden, and turns a finger lift on itself or on e into
 * a call on the video view, chosen by that view's state. a() wires the touch listeners and
 * registers four event-bus subscribers: a_4 hides this view, b and d_3 call e.setChecked(true),
 * and c calls e.setChecked(false). b() unregisters them in reverse order and clears both listeners
 * before calling super.b().
 */
package com.facebook.ads.internal.view.e.c;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.view.e.b_2;

public class h extends com.facebook.ads.internal.view.e.a.c implements View.OnTouchListener {
    private final m e;
    private final com.facebook.ads.internal.view.e.b.m a_4 = new com.facebook.ads.internal.view.e.b.m() {
        @Override
        public void a(com.facebook.ads.internal.view.e.b.l event) {
            h.this.setVisibility(GONE);
        }
    };
    private final com.facebook.ads.internal.view.e.b.i b = new com.facebook.ads.internal.view.e.b.i() {
        @Override
        public void a(com.facebook.ads.internal.view.e.b.h event) {
            h.this.e.setChecked(true);
        }
    };
    private final com.facebook.ads.internal.view.e.b.k c = new com.facebook.ads.internal.view.e.b.k() {
        @Override
        public void a(com.facebook.ads.internal.view.e.b.j event) {
            h.this.e.setChecked(false);
        }
    };
    private final com.facebook.ads.internal.view.e.b.c d_3 = new com.facebook.ads.internal.view.e.b.c() {
        @Override
        public void a(com.facebook.ads.internal.view.e.b.b event) {
            h.this.e.setChecked(true);
        }
    };

    public h(Context context) {
        this(context, null);
    }

    public h(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public h(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        this.e = new m(context);
        this.e.setChecked(true);
        // Width and height are 25 dp converted to pixels and cast down: density 1.5 gives 37.5,
        // stored as 37.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(25.0F * displayMetrics.density), (int)(25.0F * displayMetrics.density));
        this.setVisibility(GONE);
        this.addView(this.e, params);
        // Being clickable lets the view consume ACTION_DOWN itself after onTouch returns false, so
        // the following ACTION_UP still reaches onTouch.
        this.setClickable(true);
        this.setFocusable(true);
    }

    @Override
    protected void a() {
        super.a();
        this.e.setOnTouchListener(this);
        this.setOnTouchListener(this);
        if(this.getVideoView() != null) {
            // Registered only when a video view is present; without one, no subscriber runs.
            this.getVideoView().getEventBus().a(this.a_4, this.d_3, this.b, this.c);
        }

    }

    @Override
    protected void b() {
        if(this.getVideoView() != null) {
            this.getVideoView().getEventBus().b(this.c, this.b, this.d_3, this.a_4);
        }

        this.setOnTouchListener(null);
        this.e.setOnTouchListener(null);
        super.b();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the finger lift acts; other actions pass through unconsumed.
        if(event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        } else {
            b_2 videoView = this.getVideoView();
            if(videoView == null) {
                return false;
            } else if(videoView.getState() != com.facebook.ads.internal.view.e.d.d.PREPARED
                    && videoView.getState() != com.facebook.ads.internal.view.e.d.d.PAUSED
                    && videoView.getState() != com.facebook.ads.internal.view.e.d.d.PLAYBACK_COMPLETED) {
                // While STARTED, calls a(true) but still returns false; any other unlisted state
                // does nothing.
                if(videoView.getState() == com.facebook.ads.internal.view.e.d.d.STARTED) {
                    videoView.a(true);
                }

                return false;
            } else {
                // From PREPARED, PAUSED or PLAYBACK_COMPLETED, calls a(USER_STARTED) and consumes
                // the touch.
                videoView.a(com.facebook.ads.internal.view.e.a.a.USER_STARTED);
                return true;
            }
        }
    }
}
