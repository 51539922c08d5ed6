/*
 * Maps integer codes to app types, ZEN 0 to COURSE 4; fromInt throws NoSuchElementException when
 * no code matches.
 */
package tech.velvivan.headband_sdk

internal enum class AppType(val value: Int) {
    ZEN(0),
    TEACHER_RUI(1),
    CALM(2),
    WORLD(3),
    COURSE(4);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
