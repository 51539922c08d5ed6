/*
 * Checks the crimson method channel between Dart and the native library cmsn, which both creates
 * devices and fires their events. Dart enables a callback by label for a device pointer through
 * setCallback. From then on each library event reaches Dart on an event channel named crimson_
 * plus the stream, as a two-item list of the pointer and a payload. Library log lines come back as
 * crimson_log calls on the same method channel, and CmsnStub maps the library's functions through
 * JNA.
 */
package tech.velvivan.headband_sdk.crimson

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.velvivan.meditation_2c_flutter.Dart
import tech.velvivan.meditation_2c_flutter.MainActivity

/** The stand-in library "cmsn" as the tests reach it: the Dart side creating devices, and the headband. */
interface CmsnStub : Library {
    /**
     * Returns the native device; the tests send its address, not the id, to Dart.
     */
    fun cmsn_create_device(id: String): Pointer
    fun stub_set_contact_state(device: Pointer, state: Int)
    fun stub_fire_eeg_stats(device: Pointer, delta: Double, theta: Double, alpha: Double, lowBeta: Double, highBeta: Double, gamma: Double)
    fun stub_fire_attention(device: Pointer, level: Float)
    fun stub_fire_meditation(device: Pointer, level: Float)
    fun stub_fire_social_engagement(device: Pointer, level: Float)
    fun stub_fire_orientation(device: Pointer, orientation: Int)
    fun stub_fire_lead_off(device: Pointer, status: Int, center: Int, side: Int)
    fun stub_fire_contact_state(device: Pointer, state: Int)
    fun stub_fire_signal_quality(device: Pointer, quality: Int)
    fun stub_fire_eeg_data(device: Pointer, samples: DoubleArray, size: Int)
    /**
     * acc and gyro hold three values per sample in x, y, z order, while yaw, pitch and roll hold
     * one value per sample.
     */
    fun stub_fire_imu_data(device: Pointer, acc: DoubleArray, gyro: DoubleArray, yaw: DoubleArray, pitch: DoubleArray, roll: DoubleArray, size: Int)
}

@RunWith(RobolectricTestRunner::class)
class CrimsonChannelTest {
    /**
     * A fresh activity for each test instance, whose channels the Dart helper calls and listens
     * to.
     */
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val cmsn: CmsnStub = Native.load("cmsn", CmsnStub::class.java)
    private val channel = "tech.velvivan.headband_sdk/crimson"

    /**
     * Answers the channel's result value; devicePointer may be sent as a Long or an Int.
     */
    private fun setCallback(label: String, enabled: Boolean, devicePointer: Any) = dart.call(channel, "setCallback",
        mapOf("label" to label, "enabled" to enabled, "devicePointer" to devicePointer)).value

    @Test
    fun eventsOfEachCallbackArriveWithTheDevicePointer() {
        val device = cmsn.cmsn_create_device("crimson-1")
        val pointer = Pointer.nativeValue(device)
        val labels = listOf("onBrainWave", "onAttention", "onMeditation", "onSocialEngagement", "onOrientationChange",
            "onLeadOff", "onContactStateChange", "onSignalQualityWarning", "onEEGData", "onIMUData")
        val streams = listOf("brain_wave", "attention", "meditation", "social_engagement", "orientation", "lead_off",
            "contact", "eeg_data", "imu_data").associateWith { dart.listen("crimson_$it") }
        // Records the calls the native side makes to Dart on this channel, such as
        // getLeadOffStatus.
        val calls = dart.receive(channel)
        // Set before the callbacks, so enabling onContactStateChange sends the current state 1 at
        // once, before any idle.
        cmsn.stub_set_contact_state(device, 1)
        for (label in labels) assertEquals(true, setCallback(label, true, pointer))
        assertEquals(listOf(listOf<Any>(pointer, 1)), streams["contact"])

        cmsn.stub_fire_eeg_stats(device, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0)
        // The levels are Floats that are exact in binary, so 0.5f arrives as the Double 0.5 and
        // the equality checks hold.
        cmsn.stub_fire_attention(device, 0.5f)
        cmsn.stub_fire_meditation(device, 0.25f)
        cmsn.stub_fire_social_engagement(device, 0.75f)
        cmsn.stub_fire_orientation(device, 3)
        cmsn.stub_fire_lead_off(device, 1, 0, 2)
        cmsn.stub_fire_contact_state(device, 0)
        cmsn.stub_fire_signal_quality(device, 40)
        cmsn.stub_fire_eeg_data(device, doubleArrayOf(1.5, -2.5), 2)
        cmsn.stub_fire_imu_data(device, doubleArrayOf(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), doubleArrayOf(7.0, 8.0, 9.0, 10.0, 11.0, 12.0),
            doubleArrayOf(0.1, 0.2), doubleArrayOf(0.3, 0.4), doubleArrayOf(0.5, 0.6), 2)
        Dart.idle()
        // The six stats values arrive as a map keyed by band name, in firing order.
        assertEquals(mapOf("delta" to 1.0, "theta" to 2.0, "alpha" to 3.0, "lowBeta" to 4.0, "highBeta" to 5.0, "gamma" to 6.0),
            (streams.getValue("brain_wave").single() as List<*>)[1])
        assertEquals(listOf(listOf(pointer, 0.5)), streams["attention"])
        assertEquals(listOf(listOf(pointer, 0.25)), streams["meditation"])
        assertEquals(listOf(listOf(pointer, 0.75)), streams["social_engagement"])
        assertEquals(listOf(listOf<Any>(pointer, 3)), streams["orientation"])
        // The lead off map carries only side and center; the status value 1 is not part of the
        // payload.
        assertEquals(listOf(listOf(pointer, mapOf("side" to 2, "center" to 0))), streams["lead_off"])
        assertEquals(listOf<Any>(pointer, 0), streams.getValue("contact").last())
        // Handling lead off makes the native side ask Dart for the lead off status, passing the
        // device id.
        assertEquals("crimson-1", calls.single { it.method == "getLeadOffStatus" }.arguments)
        assertArrayEquals(doubleArrayOf(1.5, -2.5), (streams.getValue("eeg_data").single() as List<*>)[1] as DoubleArray, 0.0)
        val imu = (streams.getValue("imu_data").single() as List<*>)[1] as Map<*, *>
        // The two interleaved samples split by axis: acc values 1 to 6 give x [1, 4], y [2, 5] and
        // z [3, 6].
        assertEquals(mapOf("x" to listOf(1.0, 4.0), "y" to listOf(2.0, 5.0), "z" to listOf(3.0, 6.0)), imu["acc"])
        assertEquals(mapOf("x" to listOf(7.0, 10.0), "y" to listOf(8.0, 11.0), "z" to listOf(9.0, 12.0)), imu["gyro"])
        // The Euler angles keep the yaw, pitch and roll arrays as DoubleArrays, in that order.
        assertEquals("[0.1, 0.2] [0.3, 0.4] [0.5, 0.6]",
            (imu["eulerAngle"] as Map<*, *>).values.joinToString(" ") { (it as DoubleArray).contentToString() })
    }

    @Test
    fun aDisabledCallbackSendsNoMoreEventsAndAnIntPointerWorks() {
        val device = cmsn.cmsn_create_device("crimson-2")
        val pointer = Pointer.nativeValue(device)
        // pointer.toInt() below keeps the address only when it fits in an Int, which this check
        // makes sure of.
        assertTrue("the stand-in places devices below 4 GiB", pointer < Int.MAX_VALUE)
        val attention = dart.listen("crimson_attention")
        // Enabled with the pointer as an Int, the event still carries the pointer as a Long.
        setCallback("onAttention", true, pointer.toInt())
        cmsn.stub_fire_attention(device, 1f)
        Dart.idle()
        assertEquals(listOf(listOf(pointer, 1.0)), attention)
        // Disabling by the Long pointer matches the callback that was enabled by Int, so the next
        // attention is not sent.
        assertEquals(true, setCallback("onAttention", false, pointer))
        cmsn.stub_fire_attention(device, 2f)
        Dart.idle()
        assertEquals(1, attention.size)
    }

    @Test
    fun setLogLevelReachesTheLibraryForDebugToNoneAndLogLinesReachDart() {
        val logs = dart.receive(channel)
        // Level 0 lets library lines through: creating the device and setting its callback each
        // log one line with the device id.
        assertEquals(true, dart.call(channel, "setLogLevel", 0).value)
        val device = cmsn.cmsn_create_device("crimson-3")
        setCallback("onMeditation", true, Pointer.nativeValue(device))
        Dart.idle()
        assertEquals(listOf("device created [crimson-3]", "on_meditation set [crimson-3]"),
            logs.filter { it.method == "crimson_log" }.map { it.arguments })

        // At level 4, creating another device logs nothing, so only the two earlier lines are on
        // record.
        assertEquals(true, dart.call(channel, "setLogLevel", 4).value)
        cmsn.cmsn_create_device("crimson-4")
        Dart.idle()
        assertEquals(2, logs.size)
        // Levels outside 0 to 4, tried here with 5 and -1, are refused with false.
        assertEquals(false, dart.call(channel, "setLogLevel", 5).value)
        assertEquals(false, dart.call(channel, "setLogLevel", -1).value)
        // Leaves the library at level 1 when the test ends.
        dart.call(channel, "setLogLevel", 1)
    }
}
