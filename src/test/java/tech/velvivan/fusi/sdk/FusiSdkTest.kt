/*
 * Drives FusiSDK and FusiHeadband under Robolectric against the native library that FusiStub
 * loads, which acts as the headband. Each test seeds that library for a MAC and calls the SDK. It
 * then lets callbacks run with Dart.idle or Dart.until and checks what the listeners collected.
 * Every listener writes through record, which also notes in onMainThread whether it ran on the
 * main looper, so tests can end by checking that every callback was delivered there. Each test
 * picks its own MAC, since the library keeps headbands and networks by MAC.
 */
package tech.velvivan.fusi.sdk

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import tech.velvivan.fusi.sdk.FusiStub.Companion.headband as stub
import tech.velvivan.meditation_2c_flutter.Dart
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FusiSdkTest {
    /**
     * One entry per recorded callback, true when it ran on the main looper; JUnit builds a new
     * test instance for each test, so the list starts empty every time.
     */
    private val onMainThread = mutableListOf<Boolean>()
    /**
     * Appends the thread check before the value, so onMainThread and the receiving list grow
     * together, one entry per callback.
     */
    private fun <T> MutableList<T>.record(value: T) {
        onMainThread.add(Looper.myLooper() == Looper.getMainLooper())
        add(value)
    }

    /** A headband the stand-in holds, connected, with the states its connection listener heard. */
    private fun connected(mac: String, states: MutableList<Int> = mutableListOf()): FusiHeadband {
        // The MAC is registered with the library before the headband is created, so the connect
        // below finds a device.
        stub.stub_add_headband(mac, "Focus", "10.0.0.2")
        val headband = FusiHeadband.createFusiHeadband(mac, "Focus", "10.0.0.2")
        headband.connect { states.record(it) }
        // Returns only once the listener's newest state is CONNECTED, so callers start from a live
        // connection and states already holds the states heard on the way.
        Dart.until { states.lastOrNull() == DeviceConnectionState.CONNECTED }
        return headband
    }

    @Test
    fun searchFindsTheHeadbandsOncePerMacAndReportsAFailure() {
        // The first search returns one list, which must contain this MAC with the address it was
        // registered with.
        stub.stub_add_headband("F5:00:00:00:00:01", "Focus", "10.0.0.3")
        val found = mutableListOf<List<FusiHeadband>>()
        FusiSDK.searchHeadbands({ found.record(it) }, null)
        Dart.idle()
        val headband = found.single().single { it.mac == "F5:00:00:00:00:01" }
        assertEquals("10.0.0.3", headband.ip)

        stub.stub_add_headband("F5:00:00:00:00:01", "Focus 2", "10.0.0.4")
        FusiSDK.searchHeadbands({ found.record(it) }, null)
        Dart.idle()
        assertSame(headband, found[1].single { it.mac == "F5:00:00:00:00:01" })
        assertEquals("Focus 2 10.0.0.4", "${headband.name} ${headband.ip}")

        val errors = mutableListOf<FusiHeadbandError>()
        // The failure is armed for the next search only; its code and message reach the error
        // callback, and the result callback still runs once with an empty list, making found three
        // lists long.
        stub.stub_fail_next_search(-5, "scan failed")
        FusiSDK.searchHeadbands({ found.record(it) }, { errors.record(it) }, 10)
        Dart.idle()
        assertEquals("-5 scan failed", errors.single().run { "$code $message" })
        assertEquals(emptyList<FusiHeadband>(), found[2])
        // Covers every callback of the three searches, results and error alike.
        assertTrue(onMainThread.all { it })
    }

    @Test
    fun configSetsTheScanTimeoutFromAnIntOrADouble() {
        // An Int is taken as is, a Double is cut to its whole part (1500.9 becomes 1500), and a
        // String is ignored, leaving the previous 1500.
        FusiSDK.config(mapOf("headbandScanTimeout" to 2000))
        assertEquals(2000, FusiSDK.headbandScanTimeout)
        FusiSDK.config(mapOf("headbandScanTimeout" to 1500.9))
        assertEquals(1500, FusiSDK.headbandScanTimeout)
        FusiSDK.config(mapOf("headbandScanTimeout" to "3000"))
        assertEquals(1500, FusiSDK.headbandScanTimeout)
    }

    @Test
    fun listenersHearTheDeviceOnTheMainThread() {
        val mac = "F5:00:00:00:00:02"
        stub.stub_add_headband(mac, "Focus", "10.0.0.2")
        val headband = FusiHeadband.createFusiHeadband(mac, "Focus", "10.0.0.2")
        val events = mutableListOf<Any>()
        headband.setOnAttentionListener { events.record("attention $it") }
        headband.setOnMeditationListener { events.record("meditation $it") }
        headband.setOnBrainWaveListener { events.record("alpha ${it.alpha}") }
        headband.setOnEEGListener { events.record("eeg ${it.data.toList()} ${it.sampleRate} ${it.pga}") }
        headband.setOnErrorListener { events.record("error ${it.code} ${it.message}") }
        headband.setOnOrientationChangeListener { events.record("orientation $it") }
        headband.setOnContactStateChangeListener { events.record("contact $it") }
        headband.setOnBlinkListener { events.record("blink") }
        headband.setOnSignalQualityListener { events.record("warning") }
        val states = mutableListOf<Int>()
        headband.connect { states.record(it) }
        // Waits for exactly two connect states; the connection listener is set only afterwards, so
        // events holds nothing from the connect itself.
        Dart.until { states.size == 2 }
        headband.setOnConnectionChangeListener { events.record("connection $it") }

        // Each fire lands in its listener in firing order; the brain wave event reads the third of
        // the six stats values, 3.0, as alpha, and the EEG event carries both samples with rate
        // 250.0 and pga 24.0.
        stub.stub_fire_attention(mac, 1.0)
        stub.stub_fire_meditation(mac, 2.0)
        stub.stub_fire_eeg_stats(mac, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0)
        stub.stub_fire_eeg_data(mac, doubleArrayOf(0.5, -0.5), 2, 250.0, 24.0)
        stub.stub_fire_error(mac, 7, "lost")
        stub.stub_fire_orientation(mac, 4)
        stub.stub_fire_contact_state(mac, 0)
        stub.stub_fire_blink(mac)
        stub.stub_fire_signal_warning(mac)
        stub.stub_fire_connection_state(mac, 2)
        Dart.idle()
        assertEquals(listOf("attention 1.0", "meditation 2.0", "alpha 3.0", "eeg [0.5, -0.5] 250.0 24.0", "error 7 lost",
            "orientation 4", "contact 0", "blink", "warning", "connection 2"), events)
        // The connect callback still holds only its two states, so the fired state 2 reached only
        // the listener set later.
        assertEquals(listOf(0, 1), states)
        assertTrue(onMainThread.all { it })

        // The connection listener hears the disconnect as 3, and connectionState then reads
        // DISCONNECTED.
        headband.disconnect()
        Dart.idle()
        assertEquals("connection 3", events.last())
        assertEquals(DeviceConnectionState.DISCONNECTED, headband.connectionState)
    }

    @Test
    fun aNewIpOnAConnectedHeadbandReconnects() {
        val states = mutableListOf<Int>()
        val headband = connected("F5:00:00:00:00:03", states)
        // Creating a headband for a MAC already held returns the existing object with the new
        // address; since it was connected, its listener hears 3 right after the two connect
        // states.
        assertSame(headband, FusiHeadband.createFusiHeadband("F5:00:00:00:00:03", "Focus", "10.0.0.9"))
        assertEquals("10.0.0.9", headband.ip)
        Dart.idle()
        assertEquals(listOf(0, 1, 3), states)
        // Moves the main looper 500 ms forward before waiting for the headband to be CONNECTED
        // again at the new address.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        Dart.until { headband.connectionState == DeviceConnectionState.CONNECTED }
    }

    @Test
    fun gettersNeedAConnectionThenAnswerTheDevicesValues() {
        val mac = "F5:00:00:00:00:04"
        val fresh = FusiHeadband.createFusiHeadband(mac, "Focus", "10.0.0.2")
        // A getter read before connect throws, and its message names the getter.
        assertEquals("FusiHeadband:Calling getBatteryLevel before connect",
            runCatching { fresh.batteryLevel }.exceptionOrNull()!!.message)
        val headband = connected(mac)
        // Only these values are set after connecting; the battery level 0.9 and alpha peak 10.0 in
        // the expected string are never set here, so they are the library's own values for the
        // MAC.
        stub.stub_set_charging(mac, 1)
        stub.stub_set_mode(mac, DeviceMode.IMPEDANCE_TEST_RLD)
        stub.stub_set_orientation(mac, 5)
        stub.stub_set_contact_state(mac, 2)
        stub.stub_set_firmware(mac, "3.0", "build 7")
        headband.isImpedanceTestEnabled = true
        headband.setForeheadLEDLight(255, 128, 0)
        assertEquals("0.9 10.0 true 2 5 2 3.0 build 7 true",
            headband.run { "$batteryLevel $alphaPeak $isCharging $deviceMode $deviceOrientation $deviceContactState $firmwareVersion $firmwareInfo $isImpedanceTestEnabled" })
        // The colour is packed as red, green, blue in the top three bytes: 255, 128, 0 gives
        // 0xFF800000.
        assertEquals(0xFF800000.toInt(), stub.stub_get_led_color(mac))

        // A battery level of 0.0 and an alpha peak of -1.0 read back as null rather than as
        // numbers.
        stub.stub_set_battery_level(mac, 0.0)
        stub.stub_set_alpha_peak(mac, -1.0)
        assertNull(headband.batteryLevel)
        assertNull(headband.alphaPeak)
    }

    @Test
    fun wifiProvisioning() {
        val mac = "F5:00:00:00:00:05"
        // The network is known to the library, and scanning and switching then work on a headband
        // that was never connected.
        stub.stub_add_network(mac, "Home", "11:22:33:44:55:66", "WPA2")
        val headband = FusiHeadband.createFusiHeadband(mac, "Focus", "10.0.0.2")
        val found = mutableListOf<List<Wifi>>()
        headband.scanWifi({ found.record(it) }, null)
        val switched = mutableListOf<Boolean>()
        // Both calls are queued before Dart.idle, so the scan result and the switch answer both
        // arrive in that one idle.
        headband.switchWifi(Wifi("Home", "11:22:33:44:55:66", "WPA2"), "secret") { switched.record(it) }
        Dart.idle()
        assertEquals("[Wifi{ssid='Home', mac='11:22:33:44:55:66', encryption='WPA2'}]", found.single().toString())
        assertEquals(listOf(true), switched)
        // After joining the known network with its password, checkWifiConnectivity answers 1.
        assertEquals(1, headband.checkWifiConnectivity())

        // Cafe was never added for this MAC, so the switch answers false and connectivity drops to
        // 0.
        headband.switchWifi(Wifi("Cafe", "", "NONE"), "") { switched.record(it) }
        Dart.idle()
        assertEquals(listOf(true, false), switched)
        assertEquals(0, headband.checkWifiConnectivity())
        // setStationMode and restart answer 0, and the library then holds the mode that was sent.
        assertEquals(0, headband.setStationMode(DeviceStationMode.APSTA))
        assertEquals(DeviceStationMode.APSTA, stub.stub_get_station_mode(mac))
        assertEquals(0, headband.restart())

        val errors = mutableListOf<FusiHeadbandError>()
        // For a MAC the library does not know, the error callback runs once and the result
        // callback still gets an empty list.
        FusiHeadband.createFusiHeadband("F5:00:00:00:00:0F", "Gone", "").scanWifi({ found.record(it) }, { errors.record(it) })
        Dart.idle()
        assertEquals(1, errors.size)
        assertEquals(emptyList<Wifi>(), found.last())
    }

    @Test
    fun firmwareUpdateReachesCompleteOrMapsTheErrorCode() {
        val headband = FusiHeadband.createFusiHeadband("F5:00:00:00:00:06", "Focus", "10.0.0.2")
        val statuses = mutableListOf<FirmwareUpdateStatus>()
        val errors = mutableListOf<FusiHeadbandError>()
        val listener = object : OnFirmwareUpdateListener {
            override fun onUpdate(updateStatus: FirmwareUpdateStatus) { statuses.add(updateStatus) }
            override fun onError(error: FusiHeadbandError) { errors.add(error) }
        }
        // No idle is needed: the listener has heard every update by the time updateFirmware
        // returns, five stages 0 to 4 in steps of 25 per cent, the last one saying Complete.
        headband.updateFirmware(byteArrayOf(1, 2, 3), listener)
        assertEquals(listOf(0, 1, 2, 3, 4), statuses.map { it.stage })
        assertEquals(listOf(0, 25, 50, 75, 100), statuses.map { it.progress })
        assertEquals("Complete", statuses.last().message)

        // This image ends in error -12, which the listener gets as a code and a message.
        headband.updateFirmware(ByteArray(8), listener)
        assertEquals("-12 Firmware data error", errors.single().run { "$code $message" })
        // The factory maps codes to messages and falls back to FusiHeadbandUnknownError for a code
        // it has no entry for, such as -13; stage 5, one past the last stage, gives no status.
        assertEquals("OTA update connection timeout", FusiOTAMessageFactory.getFirmwareUpdateError(-1).message)
        assertEquals("FusiHeadbandUnknownError", FusiOTAMessageFactory.getFirmwareUpdateError(-13).message)
        assertNull(FusiOTAMessageFactory.getFirmwareUpdateStatus(5, 0))
    }

    @Test
    fun startLoggingForwardsTheLibrarysLines() {
        // Once startLogging has run, the library's lines appear in Logcat under the tag FusiSDK,
        // where ShadowLog captures them.
        FusiSDK.startLogging()
        connected("F5:00:00:00:00:07")
        assertTrue(ShadowLog.getLogsForTag("FusiSDK").any { it.msg == "connect F5:00:00:00:00:07" })
        // Shows that connected's listener ran, so the connect happened while logging was on.
        assertFalse(onMainThread.isEmpty())
    }
}
