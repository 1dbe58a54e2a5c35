// Stand-in for Flutter's engine (io.flutter, not served by any registry): a native view shown
// inside the Flutter screen.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();

    /** Called when the Flutter screen lets go of the view, before dispose. */
    default void onFlutterViewDetached() {
    }
}
