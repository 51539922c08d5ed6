/*
 * Drives the focus1 method channel, which binds one headband at a time in Focus1Manager.shared,
 * connects it and relays its events to Dart on event channels whose names start with focus1_.
 * Tests bind a MAC, call autoConnect, fire events through FusiStub and compare the lists that Dart
 * received. Because Focus1Manager.shared outlives a single test, tests unbind when they start or
 * end.
 */
package tech.velvivan.headband_sdk.focus1

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.fusi.sdk.FusiStub
import tech.velvivan.meditation_2c_flutter.Dart
import tech.velvivan.meditation_2c_flutter.MainActivity

@RunWith(RobolectricTestRunner::class)
class Focus1ChannelTest {
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val channel = "tech.velvivan.flutter_headband_sdk/focus1"
    private val stub = FusiStub.headband

    /**
     * The returned list fills as Dart receives events on that channel.
     */
    private fun events(name: String) = dart.listen("tech.velvivan.flutter_headband_sdk/focus1_$name")

    private fun bind(mac: String) =
        dart.call(channel, "bind", mapOf("mac" to mac, "name" to "Focus", "ip" to "10.0.0.1")).value

    @Test
    fun bindConnectListenAndUnbind() {
        val connectivity = events("connectivity_event")
        val contact = events("contact_state_event")
        val attention = events("attention_event")
        val meditation = events("meditation_event")
        val mac = "F1:00:00:00:00:01"
        assertEquals(true, bind(mac))
        // autoConnect connects the bound headband: the connectivity stream hears two states, and
        // the library then reports the impedance test as enabled.
        assertEquals(true, dart.call(channel, "autoConnect").value)
        Dart.until { connectivity.size == 2 }
        assertEquals(listOf(0, 1), connectivity)
        assertEquals(1, stub.is_impedance_test_enabled(FusiStub.device(mac)))

        // Connection states are relayed as fired, repeats included, giving 0, 1, 2, 1; contact
        // states likewise give 2, 0.
        stub.stub_fire_connection_state(mac, 2)
        stub.stub_fire_connection_state(mac, 1)
        stub.stub_fire_contact_state(mac, 2)
        stub.stub_fire_contact_state(mac, 0)
        stub.stub_fire_attention(mac, 61.0)
        stub.stub_fire_meditation(mac, 42.0)
        Dart.idle()
        assertEquals(listOf(0, 1, 2, 1), connectivity)
        assertEquals(listOf(2, 0), contact)
        assertEquals(listOf(61.0), attention)
        assertEquals(listOf(42.0), meditation)

        stub.stub_set_battery_level(mac, 0.75)
        stub.stub_set_firmware(mac, "2.3.1", "info")
        // The device calls read the library's values: battery 0.75 and firmware 2.3.1.
        assertEquals(0.75, dart.call(channel, "batteryLevel").value)
        assertEquals("2.3.1", dart.call(channel, "getFirmwareVersion").value)
        // The colour 0xFF8000 reaches the library shifted up one byte, as 0xFF800000.
        assertEquals(true, dart.call(channel, "setLEDColor", 0xFF8000).value)
        assertEquals(0xFF800000.toInt(), stub.stub_get_led_color(mac))

        // Unbind disconnects at once, with no idle: connectivity ends in 3 and no headband stays
        // bound.
        assertEquals(true, dart.call(channel, "unbind").value)
        assertEquals(3, connectivity.last())
        assertEquals(null, Focus1Manager.shared.headband)
    }

    @Test
    fun withNothingBoundTheDeviceCallsAnswerTheirNoHeadbandValues() {
        // Unbinds first, since another test may have left a headband bound, then gets -1.0, an
        // empty version and false.
        dart.call(channel, "unbind")
        assertEquals(-1.0, dart.call(channel, "batteryLevel").value)
        assertEquals("", dart.call(channel, "getFirmwareVersion").value)
        assertEquals(false, dart.call(channel, "setLEDColor", 0xFF0000).value)
    }

    @Test
    fun bindingTheSameHeadbandAgainKeepsItAndUnbindBeforeConnectAnswers() {
        bind("F1:00:00:00:00:02")
        val headband = Focus1Manager.shared.headband
        // Binding the same MAC twice keeps the first object, and unbinding a headband that never
        // connected still answers true.
        bind("F1:00:00:00:00:02")
        assertSame(headband, Focus1Manager.shared.headband)
        assertEquals(true, dart.call(channel, "unbind").value)
        assertEquals(null, Focus1Manager.shared.headband)
    }

    @Test
    fun bindingAnotherHeadbandDisconnectsTheBoundOne() {
        val connectivity = events("connectivity_event")
        bind("F1:00:00:00:00:03")
        dart.call(channel, "autoConnect")
        Dart.until { connectivity == listOf(0, 1) }
        // Binding a new MAC while another is connected disconnects the old one before the call
        // returns, so 3 is already last.
        bind("F1:00:00:00:00:04")
        assertEquals(3, connectivity.last())
        dart.call(channel, "unbind")
    }
}
