package tech.velvivan.fusi.sdk.ktx

import io.reactivex.Observable
import tech.velvivan.fusi.sdk.BrainWave
import tech.velvivan.fusi.sdk.EEG
import tech.velvivan.fusi.sdk.FirmwareUpdateStatus
import tech.velvivan.fusi.sdk.FusiHeadband
import tech.velvivan.fusi.sdk.FusiHeadbandError

/**
 * Streams from an implementation fail with IllegalStateException when requested before the device
 * is registered as connected.
 */
interface IHeadband {
    /**
     * 使用原生的[FusiHeadband]对象。
     *
     * @return FusiHeadband instance.
     */
    val fusiHeadband: FusiHeadband

    /**
     * 电量
     *
     * @return Float型的电量，[0.0, 1.0]
     */
    val batteryLevel: Float

    /**
     * 头环连接状态。
     */
    val state: HeadbandStatus

    /**
     * 实时脑波数据侦听。
     *
     * @return 返回实时脑波数据Observable模型
     */
    fun onEEGData(): Observable<EEG>

    /**
     * 注意力侦听。
     *
     * @return 返回注意力数据Observable模型
     */
    fun onAttention(): Observable<Double>

    /**
     * 脑波能量侦听，相应能量见[tech.velvivan.fusi.sdk.BrainWave]。
     *
     * @return 返回Observable模型
     */
    fun onBrainWave(): Observable<BrainWave>

    /**
     * 头环朝向改变侦听。
     *
     * @return 返回Observable模型
     */
    fun onOrientationChange(): Observable<HeadbandOrientation>

    /**
     * 错误侦听。
     *
     * @return 返回Observable模型
     */
    fun onError(): Observable<FusiHeadbandError>

    /**
     * 头环连接状态侦听。
     *
     * @return 返回Observable模型
     */
    fun onStateChange(): Observable<HeadbandStatus>

    /**
     * 眨眼检测侦听。
     *
     * @return 返回Observable模型
     */
    fun onBlink(): Observable<Any>

    /**
     * 冥想能量侦听。
     *
     * @return 返回Observable模型
     */
    fun onMeditation(): Observable<Double>

    /**
     * 升级固件。
     *
     * @param data 固件二进制数据
     * @return 返回升级的的状态和进度
     */
    fun updateFirmware(data: ByteArray): Observable<FirmwareUpdateStatus>

    /**
     * Builds a new native headband for the given address on each call; the returned wrapper owns
     * only its own listener registrations.
     */
    companion object {
        /**
         * 获取指定MAC设备的Headband实例，该实例代理[FusiHeadband]全部事件，为其提供Observable功能。
         *
         * @param mac 蓝牙MAC地址
         * @param name 设备名
         * @param ip 设备ip
         * @return 返回Headband实例
         */
        fun create(mac: String, name: String, ip: String): IHeadband =
            Headband(FusiHeadband.createFusiHeadband(mac, name, ip))
    }
}
