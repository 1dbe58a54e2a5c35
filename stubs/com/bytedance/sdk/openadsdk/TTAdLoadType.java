// Stand-in for Pangle, an ad service (com.bytedance.sdk.openadsdk, not served by any registry):
// how a load is meant to be used.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
