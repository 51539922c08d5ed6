/*
 * Holds one process-wide headband record and republishes its changes as hot Observables, with
 * HeadbandSdkPlugin writing the fields. The state and battery setters emit every value. The
 * headband subject fires only once the identity fields are filled. Attention, meditation and
 * social engagement are not stored, only pushed to their subjects. PublishSubject keeps no last
 * value, so subscribers see only emissions made after they subscribe.
 */
package tech.velvivan.headband_sdk

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object FlutterGlobalHeadband {
    var id: String = ""
        internal set

    var name: String = ""
        internal set

    var serialNumber: String = ""
        internal set

    var firmwareRevision: String = ""
        internal set(value) {
            field = value
            // Emits the whole object only when the serial number and this new revision are both
            // non-empty, so setting the serial number after the revision emits nothing; the serial
            // number must be set first.
            if (serialNumber.isNotEmpty() && value.isNotEmpty()) {
                headbandSubject.onNext(this)
            }
        }

    var type: HeadbandType = HeadbandType.NONE
        internal set(value) {
            field = value
            // Emits on a type change only if id and name are already set. The id and name setters
            // never emit, so they must be written before type.
            if (id.isNotEmpty() && name.isNotEmpty()) {
                headbandSubject.onNext(this)
            }
        }

    var state: HeadbandState = HeadbandState.DISCONNECTED
        internal set(value) {
            field = value
            stateSubject.onNext(value)
        }

    /**
     * -1 is the starting value until the first set call.
     */
    var batteryLevel: Int = -1
        internal set(value) {
            field = value
            batteryLevelSubject.onNext(value)
        }

    private val headbandSubject = PublishSubject.create<FlutterGlobalHeadband>()

    private val stateSubject = PublishSubject.create<HeadbandState>()
    private val batteryLevelSubject = PublishSubject.create<Int>()

    private val attentionSubject = PublishSubject.create<Double>()
    private val meditationSubject = PublishSubject.create<Double>()

    private val socialEngagementSubject = PublishSubject.create<Double>()

    internal fun setAttention(attention: Double) = attentionSubject.onNext(attention)
    internal fun setMeditation(meditation: Double) = meditationSubject.onNext(meditation)
    internal fun setSocialEngagement(socialEngagement: Double) = socialEngagementSubject.onNext(socialEngagement)

    fun onHeadbandChanged(): Observable<FlutterGlobalHeadband> = headbandSubject

    fun onStateChanged(): Observable<HeadbandState> = stateSubject

    fun onBatteryLevelChanged(): Observable<Int> = batteryLevelSubject

    fun onAttention(): Observable<Double> = attentionSubject

    fun onMeditation(): Observable<Double> = meditationSubject

    fun onSocialEngagement(): Observable<Double> = socialEngagementSubject
}
