/*
 * Integer-coded log levels from DEBUG 0 to NONE 4; fromInt throws NoSuchElementException for an
 * unknown code.
 */
package tech.velvivan.headband_sdk

internal enum class CrimsonLogLevel(val value: Int) {
    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3),
    NONE(4);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
