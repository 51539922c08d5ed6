package tech.velvivan.crimsonjna.bridge

import com.sun.jna.Callback

/**
 * Callbacks of the native library "cmsn". Each per-device callback gets the id of the device that
 * raised it first; they run on the library's thread.
 */
fun interface OnLogCallback : Callback {
    /**
     * The log callback is library-wide and carries no device id.
     */
    fun invoke(message: String)
}

fun interface OnEEGStatsCallback : Callback {
    /**
     * The stats arrive as a reference to the native struct; JNA fills the object's fields from it
     * for the call.
     */
    fun invoke(device: String, stats: EEGStats.ByReference)
}

fun interface OnLevelCallback : Callback {
    fun invoke(device: String, level: Float)
}

fun interface OnStateCallback : Callback {
    fun invoke(device: String, state: Int)
}

fun interface OnLeadOffStatusCallback : Callback {
    fun invoke(device: String, status: Int, center: Int, side: Int)
}

fun interface OnEEGDataCallback : Callback {
    fun invoke(device: String, data: EEGData.ByReference)
}

fun interface OnIMUDataCallback : Callback {
    fun invoke(device: String, data: IMUData.ByReference)
}
