package com.privinor.core.connection

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
    Per-address page gate: a page is held between [begin] and [end], and
    [await] blocks until that address's page is released or at most
    [maxMillis] after it began. Addresses are compared case-insensitively.
*/
internal class PageGate(private val maxMillis: Long, private val now: () -> Long = SystemClock::uptimeMillis) {
    private class Page(val startedAt: Long) {
        /**
         * One countDown releases every waiter; begin never reuses a Page.
         */
        val done = CountDownLatch(1)
    }

    private val pages = ConcurrentHashMap<String, Page>()

    /** Holds a page for `address`. A page already held for it is replaced
     *  and its waiters are released. */
    fun begin(address: String) {
        pages.put(address.uppercase(), Page(now()))?.done?.countDown()
    }

    /** Blocks while a page is held for `address`, at most until its time
     *  limit; returns the ms spent waiting (0 when nothing was held). */
    fun await(address: String): Long {
        // Reads the page once; a page begun after this read is not waited on here.
        val page = pages[address.uppercase()] ?: return 0
        // The limit counts from the page's start, not from this call: maxMillis 5000, started at
        // 1000, now 3500 leaves 2500 ms.
        val remaining = page.startedAt + maxMillis - now()
        if (remaining <= 0) return 0
        val t0 = now()
        // Returns on release, timeout, interrupt, or an exception alike.
        runCatching { page.done.await(remaining, TimeUnit.MILLISECONDS) }
            .onFailure { if (it is InterruptedException) Thread.currentThread().interrupt() }
        return now() - t0
    }

    /** Releases the page for `address` and wakes its waiters. */
    fun end(address: String) {
        pages.remove(address.uppercase())?.done?.countDown()
    }
}
