// Stand-in for Flutter's DartExecutor. It carries messages between native code and a Dart side
// that tests and the start script play, and checks them as the engine would: a value crossing a
// channel must be one that the standard codec carries, and native code answers on the main thread.
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MessageHandler> nativeHandlers = new HashMap<>();
    private final Map<String, MessageHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall message, MethodChannel.Result reply) {
        checkMainThread();
        checkValue(message.arguments);
        MessageHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }

    /** Dart side: receives what native code sends on a channel. */
    public void setDartHandler(String channel, MessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Dart side: calls a method on a channel; the answer reaches result. */
    public void dartCall(String channel, String method, Object arguments, final MethodChannel.Result result) {
        checkValue(arguments);
        MessageHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        // Flutter's engine throws when one message is replied to twice; this wrapper forwards
        // every answer it gets.
        handler.onMessage(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                checkMainThread();
                checkValue(value);
                result.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                checkMainThread();
                checkValue(errorDetails);
                result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                checkMainThread();
                result.notImplemented();
            }
        });
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                    + Thread.currentThread().getName());
        }
    }

    private static void checkValue(Object value) {
        // Flutter's standard codec also carries Short, Byte, Float and BigInteger values, which
        // throw here.
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof String || value instanceof byte[]
                || value instanceof int[] || value instanceof long[] || value instanceof double[]) {
            return;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                checkValue(item);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                checkValue(entry.getKey());
                checkValue(entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }
}
