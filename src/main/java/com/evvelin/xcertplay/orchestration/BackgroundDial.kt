/*
 * Starts a blocking connect call on a daemon thread as soon as the object is built, and lets
 * callers wait for it against a deadline counted from construction, rethrowing any failure the
 * thread caught.
 */
package com.evvelin.xcertplay.orchestration

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Runs a blocking connector on a daemon thread and keeps its failure for [await]. */
class BackgroundDial(
    threadName: String,
    private val nanoTime: () -> Long = System::nanoTime,
    connect: () -> Unit,
) {
    val startedNanos: Long = nanoTime()

    @Volatile
    var finishedNanos: Long? = null
        private set

    private val done = CountDownLatch(1)
    private val failure = AtomicReference<Throwable?>()

    init {
        Thread(
            {
                try {
                    connect()
                } catch (error: Throwable) {
                    failure.set(error)
                } finally {
                    finishedNanos = nanoTime()
                    done.countDown()
                }
            },
            threadName,
        ).apply {
            isDaemon = true
            start()
        }
    }

    fun isDone(): Boolean = done.count == 0L

    fun await(timeoutMillis: Long): Boolean {
        // The timeout counts from construction, not from this call: with timeoutMillis 5000 and
        // 3200 ms already gone, the wait is 1800 ms, and past the deadline it waits zero.
        val elapsedMillis = (nanoTime() - startedNanos) / 1_000_000L
        val remainingMillis = (timeoutMillis - elapsedMillis).coerceAtLeast(0L)
        if (!done.await(remainingMillis, TimeUnit.MILLISECONDS)) return false
        val error = failure.get()
        if (error != null) throw error
        return true
    }
}
