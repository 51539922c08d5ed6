/*
 * Maps integer codes to app languages; fromInt throws NoSuchElementException for unknown codes.
 */
package tech.velvivan.headband_sdk

internal enum class AppLanguage(val value: Int) {
    ZhCN(0),
    EN(1),
    ES(2);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
