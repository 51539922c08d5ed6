/*
 * Integer-coded task session kinds, NORMAL 0 to RELAX 2; fromInt throws NoSuchElementException
 * when nothing matches.
 */
package tech.velvivan.headband_sdk

internal enum class CrimsonTaskSession(val value: Int) {
    NORMAL(0),
    FOCUS(1),
    RELAX(2);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
