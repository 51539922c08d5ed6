/*
 * Starts a Wi-Fi scan and suspends until the next scan-results broadcast, then resumes with the
 * WifiManager's current scan results.
 */
package tech.velvivan.flutter_wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun scanWifiList(context: Context) = suspendCoroutine<List<ScanResult>> {
    val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
    // Declared before it is assigned so the receiver can refer to itself when it unregisters.
    var broadcastReceiver: BroadcastReceiver? = null
    broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contextScan: Context?, intent: Intent?) {
            // Unregistering before resume keeps a second broadcast from resuming the continuation
            // again, which suspendCoroutine forbids.
            broadcastReceiver?.also {
                contextScan?.unregisterReceiver(broadcastReceiver)
            }
            it.resume(wifiManager.scanResults)
        }
    }
    // The receiver is registered before the scan starts so the results broadcast cannot arrive
    // unheard.
    context.registerReceiver(broadcastReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
    wifiManager.startScan()
}
