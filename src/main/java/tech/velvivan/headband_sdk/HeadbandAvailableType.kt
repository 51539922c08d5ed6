/*
 * Integer-coded headband availability filter, ALL 0 to FOCUS1 2; fromInt throws
 * NoSuchElementException for unknown codes.
 */
package tech.velvivan.headband_sdk

enum class HeadbandAvailableType(val value: Int) {
    ALL(0),
    CRIMSON(1),
    FOCUS1(2);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
