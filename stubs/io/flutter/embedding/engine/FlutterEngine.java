// Stand-in for Flutter's engine (io.flutter, not served by any registry): no Dart VM runs here.
// It holds the messenger whose other end is the Dart side (DartExecutor), the platform view
// registry and the added plugins.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final FlutterEngineConnectionRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new FlutterEngineConnectionRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor, platformViewRegistry));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterEngineConnectionRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** Takes down the platform views, then detaches every plugin. */
    public void destroy() {
        platformViewRegistry.disposeAll();
        plugins.removeAll();
    }
}
