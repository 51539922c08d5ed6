/*
 * Connects the device to the Wi-Fi network named in a Flutter method call and replies with a
 * ConnectWifiResult code. connect first returns early for a blank SSID, an existing connection, or
 * Wi-Fi that cannot be enabled. Below Android Q it enables a saved or new WifiConfiguration. On Q
 * and later it registers a suggestion and requests a network, replying from the callback. Replies
 * reach Flutter on the main dispatcher, through runOnUiThread or withContext.
 */
package tech.velvivan.flutter_wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.text.TextUtils
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Success outranks everything else; otherwise any positive matchCount gives AutoSwitchAfterSuc.
 * For example, isSuccess=false with matchCount=3 yields 2, while a null or 0 count yields Fail.
 */
private fun getConnectResultCode(isSuccess: Boolean, matchCount: Int? = null): Int {
    if (isSuccess) {
        return ConnectWifiResult.Success.code;
    } else if (matchCount != null && matchCount > 0) {
        return ConnectWifiResult.AutoSwitchAfterSuc.code;
    } else {
        return ConnectWifiResult.Fail.code;
    }
}


/**
 * Reads a system property by reflection. A non-empty value returns true; an empty value or any
 * exception returns false.
 */
private fun isEmui(): Boolean {
    try {
        val clz = Class.forName("android.os.SystemProperties")
        val getProperty = clz.getDeclaredMethod("get", String::class.java)
        val emuiVersion: String = getProperty.invoke(clz, "ro.build.version.emui") as String
        if (!TextUtils.isEmpty(emuiVersion)) {
            return true
        }
    } catch (e: Exception) {
    }
    return false
}

/**
 * A blank ssid is answered with result.error; every other early exit uses result.success with a
 * code.
 */
fun connect(
    call: MethodCall,
    result: MethodChannel.Result,
    connectivityManager:ConnectivityManager,
    wifiManager:WifiManager,
    ssidsToBeRemovedOnExit:MutableSet<String>
    ) {
    val ssid = call.argument<String>("ssid")
    if (ssid.isNullOrBlank()) {
        result.error("参数错误", "ssid不能为空", null)
        return;
    }

    val connectionInfo = wifiManager.connectionInfo
    println("connection info ${connectionInfo.ssid} ssid ${ssid}");
    // connectionInfo reports the SSID wrapped in double quotes, so the requested name is quoted
    // before comparing; "home" matches "\"home\"".
    if (connectionInfo?.ssid == "\"${ssid}\"") {
        result.success(getConnectResultCode(true));
        return;
    }

    Log.d("FlutterWifiPlugin", "WifiPluginHandler.connect ${ssid}")
    if (!wifiManager.isWifiEnabled) {
        val wifiEnabled = wifiManager.setWifiEnabled(true);
        Log.d("FlutterWifiPlugin", "Wi-Fi未开启，先开启Wi-Fi wifiEnabled=${wifiEnabled}");
        if (!wifiEnabled) {
            result.success(ConnectWifiResult.EnableWifiFail.code);
            return;
        }
    }

    val pwd = call.argument<String>("password")
    val security = call.argument<String>("security")
    val doCheck = call.argument<Boolean>("isCheck") ?: false;
    val joinOnce = call.argument<Boolean>("joinOnce") ?: false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        if (joinOnce) {
            // Only below Q is the SSID recorded for removal on exit, quoted as configuredNetworks
            // reports it; the Q+ branch never adds to this set.
            ssidsToBeRemovedOnExit.add("\"${ssid}\"");
        }
        // Reuses the networkId of a saved configuration with the same quoted SSID. A new
        // configuration is built and added only when none matches.
        val netId = wifiManager.configuredNetworks.find { it.SSID == "\"${ssid}\"" }?.networkId
            ?: wifiManager.addNetwork(
                createWifiConfiguration(
                    WifiConnectRequest(
                        ssid,
                        pwd,
                        security
                    )
                )
            )

        // Disables every other saved network, leaving netId as the only enabled one.
        if (isEmui() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wifiManager.configuredNetworks.forEach {
                if (it.networkId != netId) {
                    wifiManager.disableNetwork(it.networkId);
                }
            }
        }
        val ok = wifiManager.enableNetwork(netId, true);

        // Polls once a second for at most ten seconds, counting the polls that find the device on
        // netId. More than five matches means success, so the earliest success comes at the sixth
        // matching poll. Four matches give AutoSwitchAfterSuc; zero give Fail.
        if (doCheck) {
            GlobalScope.launch(Dispatchers.IO) {
                var isSuccess = false;
                var matchCount = 0;
                for (i in 0..9) {
                    delay(1000);
                    if (netId != -1 && netId == wifiManager.connectionInfo.networkId) {
                        matchCount += 1;
                    }
                    if (matchCount > 5) {
                        isSuccess = true
                        break;
                    }
                }

                // The loop runs on IO, so the reply is switched to the main thread.
                withContext(Dispatchers.Main) {
                    result.success(getConnectResultCode(isSuccess, matchCount));
                }
            };
        } else {
            // Without doCheck the reply shows only whether enableNetwork accepted the request.
            result.success(getConnectResultCode(ok));
        }
    } else {
        // A password is given to both as the WPA2 passphrase of a secured network.
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid)
            .apply { if (!pwd.isNullOrEmpty()) setWpa2Passphrase(pwd) }.build()
        val suggestion =
            WifiNetworkSuggestion.Builder().setSsid(ssid).setIsAppInteractionRequired(true)
                .apply { if (!pwd.isNullOrEmpty()) setWpa2Passphrase(pwd) }.build();
        wifiManager.addNetworkSuggestions(listOf(suggestion));
        // On this branch the reply comes later, from whichever callback fires first.
        connectivityManager.requestNetwork(NetworkRequest.Builder().addTransportType(
            NetworkCapabilities.TRANSPORT_WIFI).setNetworkSpecifier(specifier).build(), object:ConnectivityManager.NetworkCallback() {
            // Guards the single permitted reply on result, because the callbacks may fire more
            // than once.
            var done = false;
            override fun onAvailable(network: Network) {
                Log.d("FlutterWifiPlugin", "$ssid on available");
                if (!done) {
                    done = true;
                    runOnUiThread(
                        {
                            result.success(getConnectResultCode(true))
                        }
                    )
                }
            }

            override fun onUnavailable() {
                Log.d("FlutterWifiPlugin", "$ssid on unavailable");
                if (!done) {
                    done = true;
                    runOnUiThread {
                        result.success(getConnectResultCode(false));
                    }
                }
                connectivityManager.unregisterNetworkCallback(this);
            }

            override fun onLost(network: Network) {
                Log.d("FlutterWifiPlugin", "$ssid on lost");
                connectivityManager.unregisterNetworkCallback(this);
            }
        });
    }
}

/**
 * Launches call on the main dispatcher and returns without waiting for it.
 */
fun runOnUiThread(call: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        call();
    }
}

/**
 * Runs call on the main dispatcher after waiting delay milliseconds.
 */
fun runDelayed(call: () -> Unit, delay: Long) {
    GlobalScope.launch(Dispatchers.Main) {
        delay(delay);
        call();
    }
}

/**
 * Trims whitespace and control characters (<= ' ') from the SSID and quotes it. The security
 * string is upper-cased with the default locale and selects WPA, WEP or open; a null security
 * counts as "NONE".
 */
private fun createWifiConfiguration(request: WifiConnectRequest): WifiConfiguration {
    val config = WifiConfiguration()
    config.allowedAuthAlgorithms.clear()
    config.allowedGroupCiphers.clear()
    config.allowedKeyManagement.clear()
    config.allowedPairwiseCiphers.clear()
    config.allowedProtocols.clear()
    config.SSID = "\"" + request.ssid.trim { it <= ' ' } + "\""

    var type = "NONE"
    if (request.security != null) {
        type = request.security.toUpperCase(Locale.getDefault())
    }

    // Allows both the RSN and WPA protocols with TKIP and CCMP ciphers, using a quoted pre-shared
    // key.
    if (type == "WPA") {
        config.preSharedKey = "\"" + request.password + "\""
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        config.status = WifiConfiguration.Status.ENABLED
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
    } else if (type == "WEP") {
        // The quoted key goes into slot 0, which is also the transmit index.
        config.wepKeys[0] = "\"" + request.password + "\""
        config.wepTxKeyIndex = 0
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
    } else {
        // Any other type string, including unknown ones, yields an open network.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
    }

    return config
}
