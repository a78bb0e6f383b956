/*
 * Holds values in a thread-safe first-in, first-out queue until flush passes each one, oldest
 * first, to a callback.
 */
package com.swmansion.rnscreens

import java.util.concurrent.ConcurrentLinkedQueue

class RemovalTransitionQueue<T : Any> {
    private val queue = ConcurrentLinkedQueue<T>()

    fun enqueue(value: T) {
        queue.add(value)
    }

    fun flush(prepare: (T) -> Unit) {
        while (true) {
            // Polling until empty also drains values enqueued during the flush; if prepare throws,
            // the values not yet polled stay queued.
            val value = queue.poll() ?: break
            prepare(value)
        }
    }

    fun clear() {
        queue.clear()
    }
}
