// Stand-in for Flutter's engine (io.flutter, not served by any registry): the host activity. Its
// screen is a plain FrameLayout on which platform views are shown; Dart's widgets are not drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout screen = new FrameLayout(this);
        setContentView(screen);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlatformViewRegistry().attachToScreen(screen);
        flutterEngine.getPlugins().attachToActivity(this);
        // configureFlutterEngine is empty in this stub, while Flutter's own registers the app's
        // generated plugins.
        configureFlutterEngine(flutterEngine);
    }

    /** Where the app adds its plugins; each is attached to the engine and this activity at once. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
