// Stand-in for Pangle, an ad service (com.bytedance.sdk.openadsdk, not served by any registry):
// a loaded reward ad. Showing it plays the ad's course on the main thread: shown, video complete,
// reward verified with the slot's reward name and amount, closed. A test may stop the course
// (playCourse) and drive the listener of the last shown ad itself.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {
    /** Whether a show plays the whole course by itself; a test may turn it off. */
    public static boolean playCourse = true;
    private static TTRewardVideoAd lastShown;

    private final AdSlot adSlot;
    private long expirationTimestamp;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot adSlot) {
        this.adSlot = adSlot;
        expirationTimestamp = System.currentTimeMillis() + 60 * 60 * 1000L;
    }

    public static TTRewardVideoAd getLastShown() {
        return lastShown;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public void setExpirationTimestamp(long expirationTimestamp) {
        this.expirationTimestamp = expirationTimestamp;
    }

    public RewardAdInteractionListener getRewardAdInteractionListener() {
        return listener;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes ritScenes, String scene) {
        lastShown = this;
        if (!playCourse) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardAdInteractionListener current = listener;
            if (current == null) {
                return;
            }
            current.onAdShow();
            current.onVideoComplete();
            current.onRewardVerify(true, adSlot.getRewardAmount(), adSlot.getRewardName(), 0, null);
            current.onAdClose();
        });
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }
}
