// Stand-in for Pangle, an ad service (com.bytedance.sdk.openadsdk, not served by any registry):
// makes the loaders for one context.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
