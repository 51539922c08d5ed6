/*
 * Logs Wi-Fi broadcasts. For a network state change it logs the attached NetworkInfo, and for a
 * Wi-Fi state change it logs the integer state. Any other action, or a null intent, logs only the
 * action line and does nothing more.
 */
package tech.velvivan.flutter_wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.util.Log

class WifiBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "WifiBroadcastReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i(TAG, "onReceive ${intent?.action}")
        when (intent?.action) {
            WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                onNetworkStateChanged(intent)
            }
            WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                onWifiStateChanged(intent)
            }
        }
    }

    private fun onWifiStateChanged(intent: Intent?) {
        // If the extra is missing this reads -1, and a null intent gives null.
        val wifiState = intent?.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)

        Log.i(TAG, "EXTRA_WIFI_STATE is $wifiState")
    }

    private fun onNetworkStateChanged(intent: Intent?) {
        // specific network
        val networkInfo = intent?.getParcelableExtra<NetworkInfo?>(WifiManager.EXTRA_NETWORK_INFO)
        // Only logs the value; nothing here reads or stores the network info.
        Log.i(TAG, "EXTRA_NETWORK_INFO is $networkInfo")
    }
}
