// Stand-in for Flutter's BinaryMessenger: the link between MethodChannels and the Dart end (DartMessenger).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
