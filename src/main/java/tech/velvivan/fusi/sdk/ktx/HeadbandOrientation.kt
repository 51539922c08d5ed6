/*
 * Orientations in ordinal order; fromInt returns the constant at that ordinal and throws
 * NoSuchElementException outside 0..6.
 */
package tech.velvivan.fusi.sdk.ktx

/**
 * 头环的朝向，取值对应枚举序号（0 - 未知）。
 */
enum class HeadbandOrientation {
    UNKNOWN,
    BOTTOM_UP,
    LEFT_ARM_END_UP,
    LEFT_ARM_END_DOWN,
    TOP_UP,
    LEFT_FACE_UP,
    LEFT_FACE_DOWN;

    companion object {
        private val map = values().associateBy { it.ordinal }
        fun fromInt(orientation: Int): HeadbandOrientation = map.getValue(orientation)
    }
}
