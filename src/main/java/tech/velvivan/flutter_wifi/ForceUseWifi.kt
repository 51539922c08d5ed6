/*
 * Handles the channel call that binds or unbinds the app process from a Wi-Fi network, and replies
 * with a ForceWifi code. If useWifi is true, it requests a Wi-Fi transport network, and
 * UseWifiCallback sends the reply once a network is available. A timeout ends the wait: the system
 * applies it from API 26, and below that a main-thread coroutine applies it. If useWifi is false,
 * it clears the process binding and replies at once through getForceWifiResult.
 */
package tech.velvivan.flutter_wifi

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Build.VERSION_CODES.M
import android.os.Build.VERSION_CODES.O
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tech.velvivan.flutter_wifi.FlutterWifiPlugin.Companion.TAG

fun forceWifiUsage(
        call: MethodCall,
        result: MethodChannel.Result,
        connectivityManager: ConnectivityManager,
) {
    // If the argument is missing it counts as false, so a call with no arguments takes the unbind
    // path.
    val useWifi = call.argument<Boolean>("useWifi") ?: false
    // The timeout is in milliseconds and defaults to 5000.
    val timeout = call.argument<Int>("timeout") ?: 5000
    Log.d(TAG, "forceWifiUsage useWifi=${useWifi} timeout=${timeout}")
    if (useWifi) {
        // use wifi
        if (SDK_INT >= LOLLIPOP) {
            // The request matches any network that has Wi-Fi transport; it sets no other
            // capability.
            val builder = NetworkRequest.Builder()
            builder.addTransportType(TRANSPORT_WIFI)
            val request = builder.build()
            // The callback gets the result and the manager so it can reply, and unregister itself,
            // when a network appears.
            val wifiCallback = UseWifiCallback(result, connectivityManager)

            // Android API level 26 and above support a timeout
            if (SDK_INT >= O) {
                // With this overload the system calls onUnavailable after timeout milliseconds,
                // and the callback turns that into the Timeout code (2).
                connectivityManager.requestNetwork(
                        request,
                        wifiCallback,
                        timeout,
                )
            } else {
                connectivityManager.requestNetwork(request, wifiCallback)

                // Below API 26 the timeout is done by hand: with timeout 5000 it waits 5 s, and if
                // the callback has not replied it is unregistered and Timeout is sent. Both run on
                // the main thread, so only one of them replies.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(timeout.toLong())
                    if (!wifiCallback.isResultCalled) {
                        wifiCallback.isResultCalled = true
                        connectivityManager.unregisterNetworkCallback(wifiCallback)
                        result.success(ForceWifi.Timeout.code)
                    }
                }
            }
        }
    } else {
        // Continue with data network
        if (SDK_INT >= M) {
            // Passing null removes any binding, so traffic goes back to the default network; true
            // gives Success (0) and false gives NetworkInvalid (1).
            val isSucceed = connectivityManager.bindProcessToNetwork(null)
            result.success(
                    getForceWifiResult(
                            isSucceed
                    )
            )
        } else if (SDK_INT >= LOLLIPOP) {
            // The exception is caught so the Dart side gets a channel error instead of an uncaught
            // crash.
            try {
                // API 23 以下使用 android.net.ConnectivityManager.setProcessDefaultNetwork
                val isSucceed = ConnectivityManager.setProcessDefaultNetwork(null)
                result.success(
                        getForceWifiResult(
                                isSucceed
                        )
                )
            } catch (ex: IllegalStateException) {
                result.error("解除使用Wi-Fi失败",
                        "ConnectivityManager.setProcessDefaultNetwork(network) fail",
                        ex)
            }
        }
    }
}

/**
 * Maps a bind outcome to a reply code: true gives 0 and false gives 1.
 */
fun getForceWifiResult(isSucceed:Boolean): Int{
    return if (isSucceed) {
        ForceWifi.Success.code
    } else {
        ForceWifi.NetworkInvalid.code
    }
}
