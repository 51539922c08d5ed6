// Stand-in for the Flutter engine's BinaryMessenger: messages cross as MethodCall objects, not bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the native handler of what Dart sends on a channel; null removes it. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** Sends a message from native code to Dart on a channel; reply may be null. */
    void send(String channel, MethodCall message, MethodChannel.Result reply);

    interface MessageHandler {
        void onMessage(MethodCall message, MethodChannel.Result reply);
    }
}
