/*
 * Integer-coded headband models, NONE 0 to CRIMSON 2; fromInt throws on any other code.
 */
package tech.velvivan.headband_sdk

enum class HeadbandType(val value: Int) {
    NONE(0),
    FOCUS1(1),
    CRIMSON(2);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
