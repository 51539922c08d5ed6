/*
 * Receives the outcome of a Wi-Fi network request and sends exactly one reply through the channel
 * result. Each callback moves its work to the main thread. The flag is read and set there, both
 * here and in the pre-API-26 timer, so the two checks cannot interleave. On availability it
 * unregisters itself, binds the process to the network and replies with the bind result.
 */
package tech.velvivan.flutter_wifi

import android.net.ConnectivityManager
import android.net.Network
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.util.Log

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import tech.velvivan.flutter_wifi.FlutterWifiPlugin.Companion.TAG

/**
 * One-shot callback: it replies once, and isResultCalled lets it and the pre-API-26 timer know a
 * reply was already sent.
 */
class UseWifiCallback(
        private val result: MethodChannel.Result,
        private val connectivityManager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {

    /**
     * Only touched inside main-dispatcher coroutines, so every check and set runs on one thread.
     */
    var isResultCalled = false

    override fun onAvailable(network: Network) {
        // Switches to the main thread, where this callback's reply and flag updates run.
        GlobalScope.launch(Dispatchers.Main) {
            Log.d(TAG, "UseWifiCallback.onAvailable $network")
            // Below API 26 the timeout may have replied and unregistered first.
            if (isResultCalled) return@launch
            // Unregistering first stops later network changes from producing a second reply.
            connectivityManager.unregisterNetworkCallback(this@UseWifiCallback)

            if (SDK_INT >= M) {
                isResultCalled = true
                result.success(getForceWifiResult(connectivityManager.bindProcessToNetwork(network)))
            } else {
                // A failed bind is sent as a channel error and still marks the result as used.
                try {
                    // API 23 以下使用 android.net.ConnectivityManager.setProcessDefaultNetwork
                    val isSucceed = ConnectivityManager.setProcessDefaultNetwork(network)
                    isResultCalled = true
                    result.success(getForceWifiResult(isSucceed))
                } catch (ex: IllegalStateException) {
                    isResultCalled = true
                    result.error("强制使用Wi-Fi失败",
                            "ConnectivityManager.setProcessDefaultNetwork(network) fail",
                            ex)
                }
            }
        }
    }

    /**
     * From API 26 this is how the request's timeout arrives, so it is reported as Timeout (2).
     */
    override fun onUnavailable() {
        GlobalScope.launch(Dispatchers.Main) {
            Log.d(TAG, "UseWifiCallback.onUnavailable")
            isResultCalled = true
            result.success(ForceWifi.Timeout.code)
        }
    }
}
