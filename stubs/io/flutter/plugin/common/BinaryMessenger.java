// Stand-in for Flutter's engine (io.flutter, not served by any registry): the messenger that joins
// method channels to the Dart side. Here it carries whole method calls instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler that answers calls Dart makes on this channel (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: a call made to Dart on this channel. */
    void send(String channel, MethodCall call);
}
