// Stand-in for the Flutter embedding's BinaryMessenger, with no codec: the place where the Dart
// side plugs in. Dart's calls reach the handler of their channel with their arguments as they are,
// and each call that the platform makes into Dart reaches the Dart handler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private MethodChannel.MethodCallHandler dartHandler;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invokeDart(String method, Object arguments) {
        if (dartHandler != null) {
            dartHandler.onMethodCall(new MethodCall(method, arguments), null);
        }
    }

    /** Dart's side: receives each call that the platform makes into Dart. */
    public void setDartHandler(MethodChannel.MethodCallHandler handler) {
        dartHandler = handler;
    }

    /** Dart's side: calls method on channel; the result gets the handler's reply. */
    public void call(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
