/*
 * Nullable-receiver helpers that treat a missing headband as disconnected and fold the five
 * statuses into coarser checks.
 */
package tech.velvivan.fusi.sdk.ktx

val IHeadband?.state: HeadbandStatus
    get() = when {
        // The member state is called here, because a member takes precedence over this extension.
        this == null -> HeadbandStatus.DISCONNECTED
        else -> state
    }

/**
 * 可能的状态：
 * - 连接断开
 * - 无接触
 * - 已接触
 */
val IHeadband?.simpleState: HeadbandStatus
    get() = when (this.state) {
        // CONNECTING folds into DISCONNECTED, so simpleState yields only three values.
        HeadbandStatus.CONNECTING,
        HeadbandStatus.DISCONNECTED -> HeadbandStatus.DISCONNECTED
        // A headband still checking contact counts as not in contact until contact is confirmed.
        HeadbandStatus.NO_CONTACT,
        HeadbandStatus.CONTACTING -> HeadbandStatus.NO_CONTACT
        else -> HeadbandStatus.CONTACTED
    }

/**
 * 当前头环是否电量不足20%。
 */
val IHeadband?.isLowPower: Boolean
    get() = this?.batteryLevel?.let { it < .2f } ?: true

/**
 * 当前头环是否已连接。
 */
val IHeadband?.isConnected: Boolean
    get() = this.state >= HeadbandStatus.NO_CONTACT

/**
 * 当前头环是否已连接，且与皮肤接触良好。
 */
val IHeadband?.isContacted: Boolean
    get() = this.state == HeadbandStatus.CONTACTED
