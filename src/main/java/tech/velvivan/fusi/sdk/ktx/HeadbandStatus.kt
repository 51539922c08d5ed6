/*
 * Statuses run from least to most connected; isConnected compares by this declaration order.
 */
package tech.velvivan.fusi.sdk.ktx

enum class HeadbandStatus {
    /**
     * 连接断开
     */
    DISCONNECTED,

    /**
     * 正在连接
     */
    CONNECTING,

    /**
     * 已连接，但未接触皮肤
     */
    NO_CONTACT,

    /**
     * 正在接触皮肤
     */
    CONTACTING,

    /**
     * 已连接，且已接触皮肤
     */
    CONTACTED,
}
