// Stand-in for Pangle, an ad service (com.bytedance.sdk.openadsdk, not served by any registry):
// a loaded splash ad. Its view is a plain placeholder; once on screen it reports shown, a tap
// reports a click, and it closes itself when its countdown ends.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class CSJSplashAd {
    /** How long the splash shows before it closes by itself. */
    public static final long COUNTDOWN_MS = 3000L;
    /** closeType for a countdown that ran out. */
    public static final int CLOSE_TYPE_COUNTDOWN_OVER = 2;

    private final TextView splashView;
    private SplashAdListener listener;
    private boolean closed;

    CSJSplashAd(Context context) {
        splashView = new TextView(context);
        splashView.setText("AD");
        splashView.setTextSize(48);
        splashView.setTextColor(Color.WHITE);
        splashView.setGravity(Gravity.CENTER);
        splashView.setBackgroundColor(Color.rgb(0x2E, 0x5E, 0xAA));
        splashView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSplashAdClick(this);
            }
        });
        splashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) {
                    listener.onSplashAdShow(CSJSplashAd.this);
                }
                v.postDelayed(() -> close(CLOSE_TYPE_COUNTDOWN_OVER), COUNTDOWN_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getSplashView() {
        return splashView;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    private void close(int closeType) {
        if (closed) {
            return;
        }
        closed = true;
        if (listener != null) {
            listener.onSplashAdClose(this, closeType);
        }
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
