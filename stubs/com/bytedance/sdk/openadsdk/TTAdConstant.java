// Stand-in for Pangle, an ad service (com.bytedance.sdk.openadsdk, not served by any registry):
// constants the app passes to loads and shows.
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int VERTICAL = 1;

    enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
