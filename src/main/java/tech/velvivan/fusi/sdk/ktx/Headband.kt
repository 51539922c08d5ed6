/*
 * Turns a FusiHeadband's callback setters into RxJava Observables. Each event stream is a lazily
 * built SubjectHelper whose lambda registers the matching headband callback and passes each value
 * to the listener it is given. Every public stream goes through checkAvailable, which returns an
 * error Observable when the headband's mac is not in FusiDevicePointerMap. Status is worked out on
 * demand from the connection and contact codes, and onStateChange installs listeners that push
 * only real changes through stateSubject. Each firmware update subscription wraps its own update
 * listener.
 */
package tech.velvivan.fusi.sdk.ktx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import tech.velvivan.fusi.sdk.BrainWave
import tech.velvivan.fusi.sdk.DeviceConnectionState
import tech.velvivan.fusi.sdk.DeviceContactState
import tech.velvivan.fusi.sdk.EEG
import tech.velvivan.fusi.sdk.FirmwareUpdateStatus
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiHeadbandError
import tech.velvivan.fusi.sdk.OnFirmwareUpdateListener
import tech.velvivan.fusi.sdk.bridge.FusiDevicePointerMap

/**
 * A wrapper class that provides Kotlin convenience of [FusiHeadband].
 *
 * 为[FusiHeadband]提供可观察对象，方便使用kotlin rx操作。
 */
internal class Headband(override val fusiHeadband: FusiHeadband) : IHeadband {
    /**
     * A null level from the headband becomes 0f, so a headband with no reading counts as low power
     * in isLowPower.
     */
    override val batteryLevel: Float
        get() = fusiHeadband.batteryLevel?.toFloat() ?: 0f

    // Raw connection and contact state codes reported by FusiHeadband.
    override val state: HeadbandStatus
        get() = fusiHeadband.let {
            // Connection is checked before contact, so a stale contact code cannot hide a
            // disconnect; for example, CONNECTING with NO_CONTACT maps to CONNECTING. Any other
            // contact code while connected falls through to CONTACTED.
            when {
                it.connectionState == DeviceConnectionState.CONNECTING -> HeadbandStatus.CONNECTING
                it.connectionState == DeviceConnectionState.DISCONNECTED ||
                        it.connectionState == DeviceConnectionState.INTERRUPTED -> HeadbandStatus.DISCONNECTED
                it.deviceContactState == DeviceContactState.NO_CONTACT -> HeadbandStatus.NO_CONTACT
                it.deviceContactState == DeviceContactState.CHECKING_CONTACT_STATE -> HeadbandStatus.CONTACTING
                else -> HeadbandStatus.CONTACTED
            }
        }

    /**
     * A PublishSubject replays nothing, so a subscriber sees only changes made after it
     * subscribes; read state for the current value.
     */
    private val stateSubject: PublishSubject<HeadbandStatus> = PublishSubject.create()
    /**
     * Starts from the status at construction, so the first emission is the first status that
     * differs from it.
     */
    private var lastState: HeadbandStatus = state
        set(value) {
            // Callbacks that leave the mapped status unchanged emit nothing, for example a contact
            // callback that still maps to DISCONNECTED.
            if (field != value) {
                field = value
                stateSubject.onNext(value)
            }
        }

    private fun observeState() {
        // Both callbacks ignore their arguments and derive the status again from both codes, so
        // either one can move the status.
        fusiHeadband.setOnConnectionChangeListener { lastState = state }
        fusiHeadband.setOnContactStateChangeListener { lastState = state }
    }

    /**
     * Lazy, so the EEG callback is registered only when onEEGData is first called.
     */
    private val eegDataSubject: SubjectHelper<EEG> by lazy {
        SubjectHelper { listener -> fusiHeadband.setOnEEGListener { listener(it) } }
    }

    private val attentionSubject: SubjectHelper<Double> by lazy {
        SubjectHelper { listener -> fusiHeadband.setOnAttentionListener { listener(it) } }
    }

    private val brainWaveSubject: SubjectHelper<BrainWave> by lazy {
        SubjectHelper { listener -> fusiHeadband.setOnBrainWaveListener { listener(it) } }
    }

    private val orientationSubject: SubjectHelper<HeadbandOrientation> by lazy {
        SubjectHelper { listener ->
            fusiHeadband.setOnOrientationChangeListener { listener(HeadbandOrientation.fromInt(it)) }
        }
    }

    private val errorSubject: SubjectHelper<FusiHeadbandError> by lazy {
        SubjectHelper { listener -> fusiHeadband.setOnErrorListener { listener(it) } }
    }

    private val blinkSubject: SubjectHelper<Any> by lazy {
        // The blink payload is dropped and a fresh Any is emitted as a bare event marker.
        SubjectHelper { listener -> fusiHeadband.setOnBlinkListener { listener(Any()) } }
    }

    private val meditationSubject: SubjectHelper<Double> by lazy {
        SubjectHelper { listener -> fusiHeadband.setOnMeditationListener { listener(it) } }
    }

    private fun <T> checkAvailable(observable: Observable<T>): Observable<T> {
        // The check runs when the method is called, not when someone subscribes, so a stream
        // fetched before connecting stays an error stream.
        return if (!FusiDevicePointerMap.has(fusiHeadband.mac))
            Observable.error(IllegalStateException("Calling before connect")) else
            observable
    }

    override fun onEEGData(): Observable<EEG> = checkAvailable(eegDataSubject.observe())

    override fun onAttention(): Observable<Double> = checkAvailable(attentionSubject.observe())

    override fun onBrainWave(): Observable<BrainWave> = checkAvailable(brainWaveSubject.observe())

    override fun onOrientationChange(): Observable<HeadbandOrientation> =
        checkAvailable(orientationSubject.observe())

    override fun onError(): Observable<FusiHeadbandError> = checkAvailable(errorSubject.observe())

    override fun onStateChange(): Observable<HeadbandStatus> {
        // The listeners are installed on every call, before the availability check.
        observeState()
        return checkAvailable(stateSubject)
    }

    override fun onBlink(): Observable<Any> = checkAvailable(blinkSubject.observe())

    override fun onMeditation(): Observable<Double> = checkAvailable(meditationSubject.observe())

    /**
     * Observable.create is cold, so each subscriber starts a separate updateFirmware call with the
     * same data.
     */
    override fun updateFirmware(data: ByteArray): Observable<FirmwareUpdateStatus> =
        Observable.create { emitter ->
            fusiHeadband.updateFirmware(data, object : OnFirmwareUpdateListener {
                override fun onUpdate(status: FirmwareUpdateStatus) {
                    emitter.onNext(status)
                    // The stream completes on the complete stage, and the complete status itself
                    // is still delivered first.
                    if (status.stage == FirmwareUpdateStatus.OTA_COMPLETE) {
                        emitter.onComplete()
                    }
                }

                override fun onError(error: FusiHeadbandError) {
                    // An error ends the stream, and no later status is delivered.
                    emitter.onError(error)
                }
            })
        }
}
