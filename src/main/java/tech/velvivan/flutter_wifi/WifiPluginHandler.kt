/*
 * Bridges a Flutter method channel to Android Wi-Fi, connectivity and location services.
 * onMethodCall dispatches each call by name to a private handler that answers through its
 * MethodChannel.Result. Handlers that read network details first suspend on a location-permission
 * request. Each request's continuation is stored under its request code and resumed from
 * onRequestPermissionsResult, so the host must forward permission results here and set activity
 * beforehand. A Wi-Fi broadcast receiver is registered at construction and unregistered in
 * onDetachFromEngine, which also deletes saved networks whose SSIDs were collected in
 * ssidsToBeRemovedOnExit.
 */
package tech.velvivan.flutter_wifi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import timber.log.Timber

class WifiPluginHandler(private val context: Context) : MethodChannel.MethodCallHandler,
  PluginRegistry.RequestPermissionsResultListener {

  companion object {
    /**
     * Base value only: the first permission request uses this plus one, 56790.
     */
    private const val REQUEST_LOCATION = 56789
  }

  /**
   * When null, requestLocationPermission returns false without asking, so getCurrentWifi reports
   * "user denied", and navigateToWifiSetting opens nothing yet still reports success.
   */
  var activity: Activity? = null

  /**
   * Passed to connect to be filled, and drained in onDetachFromEngine.
   */
  private val ssidsToBeRemovedOnExit: MutableSet<String> = mutableSetOf()

  private val wifiManager: WifiManager =
    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

  private val connectivityManager: ConnectivityManager =
    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Pending permission requests keyed by request code; an entry lives only until its result
   * arrives.
   */
  private val continuationMap = mutableMapOf<Int, Continuation<Boolean>>()
  private val wifiBroadcastReceiver: WifiBroadcastReceiver

  init {
    wifiBroadcastReceiver = WifiBroadcastReceiver()
    // Registration happens on construction, so every handler instance needs a matching
    // onDetachFromEngine call to unregister.
    registerWifiReceiver()
  }

  private fun registerWifiReceiver() {
    val intentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
    context.registerReceiver(wifiBroadcastReceiver, intentFilter)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "forceWifiUsage") {
      forceWifiUsage(call, result, connectivityManager)
    } else if (call.method == "getCurrentWifi") {
      getCurrentWifi(result)
    } else if (call.method == "scanWifiList") {
      scanWifiList(result)
    } else if (call.method == "isLocationServiceEnabled") {
      isLocationServiceEnabled(result)
    } else if (call.method == "connect") {
      connect(call, result, connectivityManager, wifiManager, ssidsToBeRemovedOnExit)
    } else if (call.method == "navigateToWifiSetting") {
      navigateToWifiSetting(result)
    } else if (call.method == "setEnabled") {
      setEnabled(call, result)
    } else if (call.method == "isEnabled") {
      isEnabled(result)
    } else {
      // Any method name not matched above is reported as not implemented.
      result.notImplemented()
    }
  }


  private fun getCurrentWifi(result: MethodChannel.Result) {
    println("WifiPluginHandler getCurrentWifi")
    MainScope().launch {
      val requestLocation = requestLocationPermission()
      if (requestLocation) {
        val info: WifiInfo = wifiManager.connectionInfo
        // This value should be wrapped in double quotes, so we need to unwrap it.
        val ssid = info.ssid.replace("\"", "")
        val map = mapOf(
          "ssid" to ssid, // ssid
          "bssid" to info.bssid, // bssid
          "frequency" to info.frequency, // frequency
          "signalStrength" to info.rssi, // signalStrength
          "ipAddress" to info.ipAddress, // ipAddress
        )
        result.success(map)
      } else {
        result.error("failed", "user denied", null)
      }
    }
  }

  private fun setEnabled(call: MethodCall, result: MethodChannel.Result) {
    // A missing argument is reported as an error and leaves the Wi-Fi state untouched.
    val isEnable = call.argument<Boolean>("isEnable")
    if (isEnable == null) {
      result.error("参数错误", "setEnabled 参数 isEnable 不能为空", null)
      return
    }
    result.success(wifiManager.setWifiEnabled(isEnable))
  }

  private fun isEnabled(result: MethodChannel.Result) {
    result.success(wifiManager.isWifiEnabled)
  }

  fun onDetachFromEngine() {
    try {
      context.unregisterReceiver(wifiBroadcastReceiver)
    } catch (e: Exception) {
      Timber.e(e)
    }
    // Permission is checked once per SSID; if it is not granted every entry is skipped, yet the
    // set is still cleared below, so those networks stay saved.
    ssidsToBeRemovedOnExit.forEach { ssid ->
      if (ActivityCompat.checkSelfPermission(
          context,
          Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        return@forEach
      }
      wifiManager.configuredNetworks
        .filter {
          // Plain string equality, so an entry matches only if it has the same quoting as the
          // stored SSID.
          it.SSID == ssid
        }
        .forEach {
          wifiManager.removeNetwork(it.networkId)
        }
    }
    ssidsToBeRemovedOnExit.clear()
  }

  private fun scanWifiList(result: MethodChannel.Result) {
    println("WifiPluginHandler scanWifiList")
    MainScope().launch {
      // The permission outcome is ignored; the scan runs anyway and any failure is reported by the
      // catch below.
      requestLocationPermission()
      try {
        val wifiList = tech.velvivan.flutter_wifi.scanWifiList(context)
        println(wifiList)
        val list = wifiList.map {
          mapOf(
            "ssid" to it.SSID.replace("\"", ""), // SSID
            "bssid" to it.BSSID, // BSSID
            "level" to it.level, // signalStrength
            "capabilities" to it.capabilities, // capabilities
            "frequency" to it.frequency // frequency
          )
        }
        result.success(list)
      } catch (e: Exception) {
        e.printStackTrace()
        // The exception message serves as both error code and message.
        result.error(e.message, e.message, "")
      }
    }
  }

  private fun isLocationServiceEnabled(result: MethodChannel.Result) {
    val isEnabled: Boolean
    // This one model and manufacturer pair is reported as enabled without querying
    // LocationManager.
    if (Build.MODEL == "xstv-848" && Build.MANUFACTURER == "xstv") {
      isEnabled = true
    } else {
      val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      isEnabled = try {
        val gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Either provider being on is enough; any exception from the query counts as disabled.
        gpsProviderEnabled || networkProviderEnabled
      } catch (e: Exception) {
        false
      }
    }
    result.success(isEnabled)
  }

  private fun navigateToWifiSetting(result: MethodChannel.Result) {
    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
    activity?.startActivity(intent)
    result.success("")
  }

  private suspend fun requestLocationPermission(): Boolean {
    val activity = activity ?: return false
    return suspendCoroutine { cont ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // New code is the largest pending code plus one, or 56790 when none is pending; with
          // 56790 pending the next is 56791, so concurrent requests never share a code.
          val requestCode = continuationMap.keys.maxOrNull() ?: REQUEST_LOCATION
          val newRequestCode = requestCode + 1
          continuationMap[newRequestCode] = cont
          println("WifiPluginHandler requestPermissions $newRequestCode")
          activity.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            newRequestCode
          )
        } else {
          cont.resume(true)
        }
      } else {
        cont.resume(true)
      }
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>?,
    grantResults: IntArray?
  ): Boolean {
    println("WifiPluginHandler onRequestPermissionsResult $requestCode ${grantResults?.size}")
    // Codes not in the map belong to other requests and are ignored.
    if (continuationMap.containsKey(requestCode)) {
      val continuation = continuationMap[requestCode]
      // Removing before resuming means a repeated callback for the same code finds nothing and
      // cannot resume the continuation twice.
      continuationMap.remove(requestCode)
      // Only the first grant result is examined; an empty or null array, as when the dialog is
      // dismissed, resolves to false.
      if (grantResults?.size ?: 0 > 0 && grantResults?.get(0) == PackageManager.PERMISSION_GRANTED) {
        continuation?.resume(true)
      } else {
        continuation?.resume(false)
      }
    }
    // Returning false even after handling lets other listeners still receive the same result.
    return false
  }
}
