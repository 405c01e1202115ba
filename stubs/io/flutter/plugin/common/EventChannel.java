// Stand-in for the Flutter embedding's EventChannel (a host, not rebuilt): registers its stream
// handler with the messenger; the Dart side listens through it.
package io.flutter.plugin.common;

public class EventChannel {
    public interface EventSink {
        void success(Object event);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) messenger.streamHandlers.remove(name);
        else messenger.streamHandlers.put(name, handler);
    }

    /** The sink that the Dart side's listen hands in: each event goes to the Dart side. */
    public static EventSink sinkFor(BinaryMessenger messenger, String channel) {
        return new EventSink() {
            @Override public void success(Object event) { messenger.event(channel, "event", event); }
            @Override public void error(String code, String message, Object details) {
                messenger.event(channel, "error", code + ": " + message);
            }
            @Override public void endOfStream() { messenger.event(channel, "end", null); }
        };
    }
}
