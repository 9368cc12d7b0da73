// Stand-in for Flutter's embedding, the host's part: the engine's messenger. It carries calls both
// ways: a caller standing for the Dart side calls a channel's method and reads its Result, sees
// what the platform invoked on a channel, and listens to or cancels an event channel. Values pass
// as the standard codec would deliver them; nothing is encoded.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> invoked = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeOnDart(String channel, MethodCall call, MethodChannel.Result callback) {
        invoked.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(call);
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
        if (dart != null) {
            // As in Flutter, the Dart handler receives every call; with no callback nobody reads its reply.
            dart.onMethodCall(call, callback != null ? callback : new Reply());
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    // ---- the Dart side ----

    /** Calls method on channel as Dart would; a channel with no handler answers notImplemented. */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                // As in Flutter: a handler that throws answers Dart with an error.
                reply.error("error", e.getMessage(), android.util.Log.getStackTraceString(e));
            }
        }
        return reply;
    }

    /** True while a handler answers calls on channel. */
    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** The channels whose calls a handler answers now. */
    public java.util.Set<String> channels() {
        return new java.util.TreeSet<>(handlers.keySet());
    }

    /** What the platform invoked on channel, oldest first. */
    public List<MethodCall> invocations(String channel) {
        return new ArrayList<>(invoked.getOrDefault(channel, new ArrayList<>()));
    }

    /** Receives the platform's calls on channel, and answers those that wait for a result. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Listens to an event channel as Dart would and collects what its sink is given. */
    public Events listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no stream handler on " + channel);
        }
        Events events = new Events();
        handler.onListen(arguments, events);
        return events;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no stream handler on " + channel);
        }
        handler.onCancel(arguments);
    }

    /** The answer to one call, as Dart receives it; a second answer is an error, as in Flutter. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        private void answer() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
        }

        @Override
        public synchronized void success(Object result) {
            answer();
            value = result;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            answer();
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
        }

        @Override
        public synchronized void notImplemented() {
            answer();
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!done) return "Reply(pending)";
            if (notImplemented) return "Reply(notImplemented)";
            if (errorCode != null) return "Reply(error " + errorCode + ": " + errorMessage + ")";
            return "Reply(" + value + ")";
        }
    }

    /** What an event channel's sink was given. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> values = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();
        public volatile boolean ended;

        @Override
        public void success(Object event) {
            values.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            errors.add(errorCode + ": " + errorMessage);
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
