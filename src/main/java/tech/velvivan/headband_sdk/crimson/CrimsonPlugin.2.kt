package tech.velvivan.headband_sdk.crimson

import android.os.Handler
import android.os.Looper

import timber.log.Timber

/**
 * One Handler bound to the main looper, created on first use and shared by every runOnMainThread
 * call.
 */
private val handler by lazy { Handler(Looper.getMainLooper()) }

fun runOnMainThread(action: () -> Unit) {
    handler.post(action)
}

fun log(msg: String) {
    Timber.d(msg)
}
