package tech.velvivan.meditation_2c_flutter.plugin

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Checks and requests one Android permission, named by the call's argument.
 */
class PermissionUtil(private val activity: Activity) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "checkPermission" && call.method != "requestPermission") {
            result.notImplemented()
            return
        }
        // An argument that is not a String becomes null and gets the same error as an empty name.
        val permission = call.arguments as? String
        // Blank names such as " " are rejected before any system call.
        if (permission.isNullOrBlank()) {
            result.error("参数错误", "${call.method} 参数 permission 不能为空", null)
            return
        }
        val granted = ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED
        // A request answers at once: true when already granted, else false while the user is
        // asked.
        if (call.method == "requestPermission" && !granted) {
            // The user's answer is not reported back through this result. Dart must call
            // checkPermission again to learn it.
            ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_PERMISSION)
        }
        result.success(granted)
    }

    companion object {
        private const val REQUEST_PERMISSION = 4567
    }
}
