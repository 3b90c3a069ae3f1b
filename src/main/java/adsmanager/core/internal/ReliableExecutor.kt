package adsmanager.core.internal

import kotlinx.coroutines.delay

/**
 * Runs a block, retrying it with exponential back-off while [execute]'s shouldRetry accepts the
 * error, up to [MAX_ATTEMPTS] attempts in total; the last error is rethrown.
 */
object ReliableExecutor {
    private const val MAX_ATTEMPTS = 3
    private const val BASE_DELAY_MS = 1000L

    suspend fun execute(block: suspend () -> Unit, shouldRetry: (Throwable) -> Boolean) {
        var attempt = 0
        while (true) {
            try {
                block()
                return
            } catch (e: Throwable) {
                attempt++
                if (attempt >= MAX_ATTEMPTS || !shouldRetry(e)) throw e
                delay(BASE_DELAY_MS shl (attempt - 1))
            }
        }
    }
}
