// Stand-in for Flutter's engine (io.flutter, not served by any registry): the listeners through
// which the host activity hands its results on to plugins.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
