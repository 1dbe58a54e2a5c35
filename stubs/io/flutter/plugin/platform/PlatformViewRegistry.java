// Stand-in for Flutter's engine (io.flutter, not served by any registry): the factories plugins
// register by view type, and the platform views Dart creates from them on the Flutter screen.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new LinkedHashMap<>();
    private ViewGroup screen;

    /** The first factory for a view type stays: a later one for the same type is refused. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The Flutter screen that created views are shown on. */
    public void attachToScreen(ViewGroup screen) {
        this.screen = screen;
    }

    /** Dart side: creates a view of a registered type and puts it on the screen, filling it. */
    public PlatformView createView(String viewTypeId, int viewId, Object creationParams) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type " + viewTypeId);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("A platform view with id " + viewId + " already exists");
        }
        Context context = screen.getContext();
        PlatformView platformView = factory.create(context, viewId, creationParams);
        views.put(viewId, platformView);
        View view = platformView.getView();
        if (view != null) {
            screen.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return platformView;
    }

    /** Takes every view off the screen, detaching then disposing each. */
    public void disposeAll() {
        for (PlatformView platformView : views.values()) {
            View view = platformView.getView();
            if (view != null && screen != null) {
                screen.removeView(view);
            }
            platformView.onFlutterViewDetached();
            platformView.dispose();
        }
        views.clear();
    }
}
