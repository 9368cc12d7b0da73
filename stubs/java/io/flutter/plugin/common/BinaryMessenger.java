// Stand-in for Flutter's embedding (no registry we reach serves it): the messenger between the
// platform and the Dart side. It carries objects as the standard codec would deliver them, with
// no byte encoding. The engine's DartExecutor implements it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Routes the Dart side's calls on a channel to a handler; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Routes the Dart side's listen and cancel on an event channel to a handler; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from the platform to the Dart side; callback may be null. */
    void invokeOnDart(String channel, MethodCall call, MethodChannel.Result callback);
}
