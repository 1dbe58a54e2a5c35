// Stand-in for Flutter's engine (io.flutter, not served by any registry): names the codec that
// platform view arguments travel in. The Dart side (DartExecutor) converts values to its types.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
