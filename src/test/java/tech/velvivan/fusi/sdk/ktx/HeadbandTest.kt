/*
 * Tests the reactive IHeadband layer over FusiHeadband against the same native library: event
 * streams such as onAttention, the status helpers on a nullable IHeadband, and updateFirmware as a
 * stream. connected wraps a new IHeadband and waits until its FusiHeadband reports CONNECTED.
 * Events are fired through FusiStub and let through with Dart.idle before the test observers are
 * checked.
 */
package tech.velvivan.fusi.sdk.ktx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.velvivan.fusi.sdk.DeviceConnectionState
import tech.velvivan.fusi.sdk.FusiHeadbandError
import tech.velvivan.fusi.sdk.FusiStub.Companion.headband as stub
import tech.velvivan.meditation_2c_flutter.Dart

@RunWith(RobolectricTestRunner::class)
class HeadbandTest {
    private fun connected(mac: String): IHeadband {
        val headband = IHeadband.create(mac, "Focus", "10.0.0.2")
        // connect gets no listener here, so readiness is judged from connectionState alone.
        headband.fusiHeadband.connect(null)
        Dart.until { headband.fusiHeadband.connectionState == DeviceConnectionState.CONNECTED }
        return headband
    }

    @Test
    fun streamsFailBeforeConnectThenCarryTheDevicesEvents() {
        // Subscribing before any connect ends the stream at once with an IllegalStateException.
        IHeadband.create("F6:00:00:00:00:01", "Focus", "10.0.0.2").onAttention().test()
            .assertError(IllegalStateException::class.java)
        val mac = "F6:00:00:00:00:02"
        val headband = connected(mac)
        // All observers subscribe before the events fire, so each stream sees its event.
        val eeg = headband.onEEGData().test()
        val attention = headband.onAttention().test()
        val brainWave = headband.onBrainWave().test()
        val orientation = headband.onOrientationChange().test()
        val blinks = headband.onBlink().test()
        val meditation = headband.onMeditation().test()
        stub.stub_fire_eeg_data(mac, doubleArrayOf(1.5), 1, 250.0, 24.0)
        stub.stub_fire_attention(mac, 70.0)
        stub.stub_fire_eeg_stats(mac, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0)
        stub.stub_fire_orientation(mac, 6)
        stub.stub_fire_blink(mac)
        stub.stub_fire_meditation(mac, 30.0)
        Dart.idle()
        // Each stream carries its own event: the single 1.5 sample, gamma as the sixth stats value
        // 6.0, and orientation 6 as LEFT_FACE_DOWN.
        assertEquals(1.5, eeg.values().single().data.single(), 0.0)
        attention.assertValues(70.0)
        assertEquals(6.0, brainWave.values().single().gamma, 0.0)
        orientation.assertValues(HeadbandOrientation.LEFT_FACE_DOWN)
        blinks.assertValueCount(1)
        meditation.assertValues(30.0)
    }

    @Test
    fun stateChangesArriveOnceEach() {
        val mac = "F6:00:00:00:00:03"
        val headband = connected(mac)
        val states = headband.onStateChange().test()
        // The status is read when each change reaches the main thread.
        for (contact in listOf(0, 0, 2, 1)) {
            stub.stub_fire_contact_state(mac, contact)
            Dart.idle()
        }
        // Contact 0 sent twice yields CONTACTED once, then 2 and 1 come out as CONTACTING and
        // NO_CONTACT; the interrupted connection ends the run as DISCONNECTED, four statuses from
        // five changes.
        stub.stub_fire_connection_state(mac, DeviceConnectionState.INTERRUPTED)
        Dart.idle()
        states.assertValues(HeadbandStatus.CONTACTED, HeadbandStatus.CONTACTING, HeadbandStatus.NO_CONTACT,
            HeadbandStatus.DISCONNECTED)
    }

    @Test
    fun updateFirmwareCompletesOnCompleteAndFailsOnAnErrorCode() {
        val headband = IHeadband.create("F6:00:00:00:00:04", "Focus", "10.0.0.2")
        // The first image gives five progress values and then completes; the second fails with a
        // FusiHeadbandError of code -12.
        headband.updateFirmware(byteArrayOf(9)).test().assertValueCount(5).assertComplete()
        headband.updateFirmware(ByteArray(2)).test().assertError { it is FusiHeadbandError && it.code == -12 }
    }

    @Test
    fun statusHelpers() {
        val none: IHeadband? = null
        // The helpers accept a null IHeadband and treat it as disconnected and low on power.
        assertEquals(HeadbandStatus.DISCONNECTED, none.state)
        assertTrue(none.isLowPower)
        assertFalse(none.isConnected)

        val mac = "F6:00:00:00:00:05"
        val headband = connected(mac)
        stub.stub_set_contact_state(mac, 2)
        stub.stub_set_battery_level(mac, 0.1)
        // With contact 2, state reads CONTACTING while simpleState folds it into NO_CONTACT; a
        // battery of 0.1 counts as low, and 0.5 does not.
        assertEquals(HeadbandStatus.CONTACTING, headband.state)
        assertEquals(HeadbandStatus.NO_CONTACT, headband.simpleState)
        assertTrue(headband.isConnected)
        assertFalse(headband.isContacted)
        assertTrue(headband.isLowPower)
        stub.stub_set_contact_state(mac, 0)
        stub.stub_set_battery_level(mac, 0.5)
        assertEquals(HeadbandStatus.CONTACTED, headband.simpleState)
        assertTrue(headband.isContacted)
        assertFalse(headband.isLowPower)
        // Connecting again with no idle in between makes simpleState read DISCONNECTED straight
        // away.
        headband.fusiHeadband.connect(null)
        assertEquals(HeadbandStatus.DISCONNECTED, headband.simpleState)
    }
}
