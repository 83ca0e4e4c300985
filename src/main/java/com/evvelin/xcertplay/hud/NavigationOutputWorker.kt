package com.evvelin.xcertplay.hud

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Single-threaded, ordered worker for navigation output. */
internal class NavigationOutputWorker(
    name: String,
    private val clearOutput: () -> Unit,
) {
    /** Immediately refuse ordinary work after the logical stream is cleared. */
    private var accepting = false

    /**
     * One thread runs tasks in order; once 128 tasks are waiting, execute throws
     * RejectedExecutionException.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(128),
        ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } },
    )

    @Synchronized
    fun start(initialize: () -> Unit) {
        // Repeated starts are ignored until clear().
        if (accepting) return
        accepting = true
        // Stale tasks are dropped, and clearOutput always runs before initialize.
        executor.queue.clear()
        executor.execute {
            runCatching {
                clearOutput()
                initialize()
            }
        }
    }

    /** The narrow gate avoids evaluating a flood of stale lambdas after clear. */
    @Synchronized
    fun submit(action: () -> Unit) {
        // After clear, work is dropped without being queued.
        if (!accepting) return
        try {
            executor.execute {
                // A failing action does not stop later actions.
                runCatching(action)
            }
        } catch (e: RejectedExecutionException) {
            // Do not transfer the invalidation to the caller: the next call must
            // start a new lifecycle instead of failing permanently.
            clear()
        }
    }

    @Synchronized
    fun clear() {
        accepting = false
        executor.queue.clear()
        // Runs after the task in progress, if any.
        executor.execute { runCatching(clearOutput) }
    }
}
