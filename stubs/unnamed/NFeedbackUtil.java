// Stand-in for NFeedbackUtil, whose package lies outside this project: no call of its channel is
// known, so it answers every call as not implemented.
package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class NFeedbackUtil implements MethodChannel.MethodCallHandler {
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
