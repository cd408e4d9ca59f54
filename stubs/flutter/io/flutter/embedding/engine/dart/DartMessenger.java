// Stand-in for the Flutter engine's messenger, playing the Dart end of every MethodChannel: callNative calls a
// native handler as Dart would (on the calling thread, which is to be the main one) and hands back its reply;
// what native code invokes on Dart is recorded per channel and printed.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartMessenger implements BinaryMessenger {

    /** A native handler's answer: kind is "success", "error" (value is then the error code) or "notImplemented". */
    public static final class Reply {
        public final String kind;
        public final Object value;

        Reply(String kind, Object value) {
            this.kind = kind;
            this.value = value;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call) {
        System.out.println("Dart <- " + channel + " " + call.method + " " + call.arguments);
        synchronized (this) {
            received.computeIfAbsent(channel, key -> new ArrayList<>()).add(call);
        }
    }

    /** Calls the handler of the channel as Dart would; null when the handler gave no reply. */
    public Reply callNative(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            throw new IllegalStateException("no handler on " + channel);
        }
        Reply[] reply = new Reply[1];
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = new Reply("success", result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = new Reply("error", errorCode);
            }

            @Override
            public void notImplemented() {
                reply[0] = new Reply("notImplemented", null);
            }
        });
        return reply[0];
    }

    /** What native code has invoked on Dart on this channel, oldest first. */
    public synchronized List<MethodCall> received(String channel) {
        return new ArrayList<>(received.getOrDefault(channel, new ArrayList<>()));
    }
}
