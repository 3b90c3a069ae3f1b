package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs an operation again later, waiting twice as long each time for the same operation name (up
 * to a minute) until resetWaitTime.
 */
class RetryHelper(private val executor: ScheduledExecutorService) {
    private val waitTimes = ConcurrentHashMap<String, Long>()

    fun resetWaitTime(operation: String) {
        waitTimes.remove(operation)
    }

    fun retryInfinitely(operation: String, action: () -> Unit) {
        val wait = waitTimes[operation] ?: INITIAL_WAIT_MILLIS
        waitTimes[operation] = minOf(wait * 2, MAX_WAIT_MILLIS)
        executor.schedule({ action() }, wait, TimeUnit.MILLISECONDS)
    }

    private companion object {
        const val INITIAL_WAIT_MILLIS = 500L
        const val MAX_WAIT_MILLIS = 60_000L
    }
}
