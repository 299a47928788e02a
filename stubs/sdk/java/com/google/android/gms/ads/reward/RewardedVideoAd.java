// Stand-in for the Google Mobile Ads SDK's rewarded video ad. A unit fills only when the host side (a run
// or a test, as the ad network's console would) has given it a reward; callbacks come later, on the main
// thread.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public class RewardedVideoAd {
    static final int ERROR_CODE_NO_FILL = 3;
    static final Map<String, RewardItem> unitRewards = new HashMap<>();

    final Handler handler = new Handler(Looper.getMainLooper());
    RewardedVideoAdListener listener;
    RewardItem loaded;

    /** The host side's call: ad unit unitId fills, with this reward. */
    public static void setUnitReward(String unitId, String type, int amount) {
        unitRewards.put(unitId, new RewardItem(type, amount));
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String unitId, AdRequest request) {
        loaded = null;
        handler.post(new Runnable() {
            public void run() {
                loaded = unitRewards.get(unitId);
                if (loaded != null) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded != null;
    }

    public void show() {
        final RewardItem reward = loaded;
        loaded = null;
        handler.post(new Runnable() {
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(reward);
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        loaded = null;
    }
}
