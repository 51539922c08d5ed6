/*
 * Turns a callback-style listener into a hot Observable. It registers with the origin only on the
 * first observe, so every subscriber shares that one registration and gets no values sent before
 * it subscribed.
 */
package tech.velvivan.fusi.sdk.ktx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class SubjectHelper<T>(private val originListener: ((T) -> Unit) -> Unit) {
    private val subject = PublishSubject.create<T>()
    private var listening = false
    fun observe(): Observable<T> {
        listen()
        return subject
    }
    private fun listen() {
        if (!listening) {
            listening = true
            originListener {
                subject.onNext(it)
            }
        }
    }
}
