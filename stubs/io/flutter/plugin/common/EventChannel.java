// Stand-in for Flutter's EventChannel: Dart sends "listen" and "cancel" on the channel, and each
// event goes back to Dart as a message named "success", "error" or "endOfStream".
package io.flutter.plugin.common;

import java.util.Arrays;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new BinaryMessenger.MessageHandler() {
            private Sink sink;

            @Override
            public void onMessage(MethodCall call, MethodChannel.Result reply) {
                if (!"listen".equals(call.method) && !"cancel".equals(call.method)) {
                    reply.notImplemented();
                    return;
                }
                // On a repeated listen, Flutter's channel cancels the old stream with null
                // arguments; here onCancel gets the new call's arguments.
                if (sink != null) {
                    sink.ended = true;
                    sink = null;
                    handler.onCancel(call.arguments);
                }
                if ("listen".equals(call.method)) {
                    sink = new Sink();
                    handler.onListen(call.arguments, sink);
                }
                // A cancel with no active stream also succeeds here, where Flutter answers with an
                // error.
                reply.success(null);
            }
        });
    }

    private final class Sink implements EventSink {
        boolean ended;

        private void send(String kind, Object value) {
            if (!ended) {
                messenger.send(name, new MethodCall(kind, value), null);
            }
        }

        @Override
        public void success(Object event) {
            send("success", event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            send("error", Arrays.asList(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            send("endOfStream", null);
            ended = true;
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
