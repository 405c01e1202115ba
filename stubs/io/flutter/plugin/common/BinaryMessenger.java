// Stand-in for the Flutter embedding's BinaryMessenger (a host, not rebuilt). It keeps the method
// handler and the stream handler of each channel, so that the Dart side (the start command and
// the tests) can find them and call them, and hands what Android sends to Dart to [dart].
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** What Android sends to Dart: invokeMethod calls and events. */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments);
        void onEvent(String channel, String kind, Object payload);
    }

    /** The Dart side of every engine; the start command prints, the tests record. */
    public static DartSide dart;

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public MethodChannel.MethodCallHandler methodHandler(String channel) {
        return methodHandlers.get(channel);
    }

    public EventChannel.StreamHandler streamHandler(String channel) {
        return streamHandlers.get(channel);
    }

    void invoke(String channel, String method, Object arguments) {
        if (dart != null) dart.onInvoke(channel, method, arguments);
    }

    void event(String channel, String kind, Object payload) {
        if (dart != null) dart.onEvent(channel, kind, payload);
    }
}
