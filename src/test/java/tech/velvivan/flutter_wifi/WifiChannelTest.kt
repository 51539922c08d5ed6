/*
 * Robolectric tests drive the "flutter_wifi" channel through the app's MainActivity, with shadows
 * of WifiManager, ConnectivityManager and LocationManager standing in for the system. A call that
 * waits for a network callback or a permission answer stays unanswered until the test fires that
 * callback and runs Dart.idle(). belowQ switches SDK_INT so that older-API branches run, restoring
 * it afterwards. Each test checks answer codes and the system state they leave, such as the bound
 * network or saved configurations.
 */
package tech.velvivan.flutter_wifi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import tech.velvivan.meditation_2c_flutter.Dart
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class WifiChannelTest {
    /**
     * The controller is kept so that a test can destroy the activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = Dart(activity)
    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun call(method: String, arguments: Any? = null) = dart.call("flutter_wifi", method, arguments)

    /**
     * Makes the shadow report an existing connection. networkId links it to a saved configuration
     * in the isCheck test.
     */
    private fun connectTo(ssid: String, networkId: Int) = shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
        shadowOf(it).setSSID(ssid)
        shadowOf(it).setBSSID("11:22:33:44:55:66")
        shadowOf(it).setFrequency(2412)
        shadowOf(it).setRssi(-50)
        shadowOf(it).setNetworkId(networkId)
    })

    /**
     * SDK_INT is set by reflection and restored in finally, so one test's change cannot reach the
     * next. The block runs with fine location granted.
     */
    private fun belowQ(sdk: Int = Build.VERSION_CODES.P, test: () -> Unit) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            test()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    /**
     * single() also fails if an earlier request left its callback registered.
     */
    private fun networkCallback() = shadowOf(connectivity).networkCallbacks.single()

    @Test
    fun forceWifiUsageBindsWhenWifiComesAndTimesOutOtherwise() {
        // With a 100 ms timeout, the call waits for a network, so there is no answer yet.
        val bound = call("forceWifiUsage", mapOf("useWifi" to true, "timeout" to 100))
        assertFalse(bound.answered)
        val network = ShadowNetwork.newInstance(5)
        // An available network binds the process to it, answers Success and unregisters the
        // callback, as the next three asserts check.
        networkCallback().onAvailable(network)
        Dart.idle()
        assertEquals(ForceWifi.Success.code, bound.value)
        assertEquals(network, connectivity.boundNetworkForProcess)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

        // Turning forced wifi off unbinds at once and answers without waiting.
        assertEquals(ForceWifi.Success.code, call("forceWifiUsage", mapOf("useWifi" to false)).value)
        assertEquals(null, connectivity.boundNetworkForProcess)

        val timedOut = call("forceWifiUsage", mapOf("useWifi" to true))
        // With no timeout given, onUnavailable alone produces the Timeout answer.
        networkCallback().onUnavailable()
        Dart.idle()
        assertEquals(ForceWifi.Timeout.code, timedOut.value)
    }

    @Test
    fun belowApi26ANetworkComingAsTheTimeoutRepliesLeavesTheTimeout() = belowQ(Build.VERSION_CODES.N_MR1) {
        val timedOut = call("forceWifiUsage", mapOf("useWifi" to true, "timeout" to 100))
        val callback = networkCallback()
        // Advances the main looper exactly to the 100 ms timeout before the network arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        callback.onAvailable(ShadowNetwork.newInstance(5))
        Dart.idle()
        // The late network neither changes the answer nor binds the process.
        assertEquals(ForceWifi.Timeout.code, timedOut.value)
        assertEquals(null, connectivity.boundNetworkForProcess)
    }

    @Test
    fun currentWifiNeedsTheLocationPermission() {
        connectTo("Home", 3)
        // Without the permission, the handler asks for it and answers only after the result comes
        // back.
        val denied = call("getCurrentWifi")
        val request = shadowOf(activity).lastRequestedPermission
        // Replies with the request code the activity recorded, denying the permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Dart.idle()
        assertEquals("failed", denied.error)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // ipAddress is 0 because the shadow connection info sets no address.
        assertEquals(mapOf("ssid" to "Home", "bssid" to "11:22:33:44:55:66", "frequency" to 2412, "signalStrength" to -50,
            "ipAddress" to 0), call("getCurrentWifi").value)
    }

    @Test
    fun scanAnswersOnceTheResultsArrive() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply {
            SSID = "Cafe"; BSSID = "aa:bb:cc:dd:ee:ff"; level = -60; capabilities = "[WPA2]"; frequency = 5180
        }))
        // The scan's broadcast comes from Robolectric's WifiManager.
        val scan = call("scanWifiList")
        assertEquals(listOf(mapOf("ssid" to "Cafe", "bssid" to "aa:bb:cc:dd:ee:ff", "level" to -60, "capabilities" to "[WPA2]",
            "frequency" to 5180)), scan.value)
    }

    @Test
    fun locationServiceIsOnWithTheGpsOrTheNetworkProvider() {
        // Location counts as on when either the GPS or the network provider is enabled.
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(false, call("isLocationServiceEnabled").value)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals(true, call("isLocationServiceEnabled").value)
    }

    @Test
    fun connectAnswersSuccessFailOrEnableWifiFail() {
        // A blank ssid (one space here) is rejected with an error.
        assertEquals("参数错误", call("connect", mapOf("ssid" to " ")).error)
        connectTo("Home", 1)
        // Already connected to "Home", so the call answers Success at once.
        assertEquals(ConnectWifiResult.Success.code, call("connect", mapOf("ssid" to "Home")).value)

        val joined = call("connect", mapOf("ssid" to "Cafe", "password" to "espresso1"))
        // On the default SDK, the join goes through a network suggestion that carries the
        // password.
        assertEquals("espresso1", wifi.networkSuggestions.single().passphrase)
        val network = ShadowNetwork.newInstance(7)
        networkCallback().onAvailable(network)
        Dart.idle()
        assertEquals(ConnectWifiResult.Success.code, joined.value)
        networkCallback().onLost(network)
        val failed = call("connect", mapOf("ssid" to "Cafe"))
        networkCallback().onUnavailable()
        Dart.idle()
        assertEquals(ConnectWifiResult.Fail.code, failed.value)

        // Wifi is off and cannot be switched on, so connect answers EnableWifiFail without waiting
        // for a network.
        wifi.isWifiEnabled = false
        shadowOf(wifi).setWifiModifiable(false)
        assertEquals(ConnectWifiResult.EnableWifiFail.code, call("connect", mapOf("ssid" to "Cafe")).value)
    }

    @Test
    fun belowQASavedOrNewConfigurationIsEnabledAndAJoinOnceOneIsRemovedOnDetach() = belowQ {
        // WifiConfiguration keeps SSIDs in quotes, so the test saves "\"Home\"".
        val saved = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        assertEquals(ConnectWifiResult.Success.code, call("connect", mapOf("ssid" to "Home")).value)
        // first is the network id that was enabled, which must be the saved one.
        assertEquals(saved, shadowOf(wifi).lastEnabledNetwork.first)
        assertEquals(ConnectWifiResult.Success.code,
            call("connect", mapOf("ssid" to "Guest", "password" to "pw", "security" to "wpa", "joinOnce" to true)).value)
        // The new configuration's key is stored in quotes too.
        assertEquals("\"pw\"", wifi.configuredNetworks.single { it.SSID == "\"Guest\"" }.preSharedKey)

        // Destroying the activity removes the joinOnce network "Guest" and keeps the saved "Home".
        controller.destroy()
        assertEquals(listOf("\"Home\""), wifi.configuredNetworks.map { it.SSID })
    }

    @Test
    fun belowQIsCheckPollsUntilTheConnectionHolds() = belowQ {
        val saved = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        // Connected to "Lobby" while holding Home's network id, so the first check does not match
        // "Home".
        connectTo("Lobby", saved)
        val checked = call("connect", mapOf("ssid" to "Home", "isCheck" to true))
        // Runs the looper until the polling connect answers.
        Dart.until { checked.answered }
        assertEquals(ConnectWifiResult.Success.code, checked.value)
    }

    @Test
    fun settingsPageAndWifiSwitch() {
        // Answers an empty string and opens the system wifi settings.
        assertEquals("", call("navigateToWifiSetting").value)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // A missing isEnable is rejected with an error.
        assertEquals("参数错误", call("setEnabled", mapOf<String, Any>()).error)
        // Switching wifi off answers true, and isEnabled then reads false.
        assertEquals(true, call("setEnabled", mapOf("isEnable" to false)).value)
        assertEquals(false, call("isEnabled").value)
    }
}
