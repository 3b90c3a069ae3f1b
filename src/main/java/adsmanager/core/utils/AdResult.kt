package adsmanager.core.utils

import adsmanager.core.AdError

/**
 * Represents the result of an ad operation (load, show, etc.).
 *
 * @param T The type of the successful result value.
 */
sealed class AdResult<out T> {

    /**
     * Successful result containing a value.
     */
    data class Success<out T>(val value: T) : AdResult<T>()

    /**
     * Failed result containing an ad error.
     */
    data class Failure(val error: AdError) : AdResult<Nothing>()

    /**
     * Returns true if this is a success result.
     */
    val isSuccess: Boolean get() = this is Success

    /**
     * Returns true if this is a failure result.
     */
    val isFailure: Boolean get() = this is Failure

    /**
     * Returns the value if success, or null if failure.
     */
    fun getOrNull(): T? = (this as? Success)?.value

    /**
     * Returns the error if failure, or null if success.
     */
    fun exceptionOrNull(): AdError? = (this as? Failure)?.error

    /**
     * Maps the success value to a new type.
     */
    inline fun <R> map(transform: (T) -> R): AdResult<R> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    /**
     * Maps the success value using a function that returns an AdResult.
     */
    inline fun <R> flatMap(transform: (T) -> AdResult<R>): AdResult<R> = when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

    /**
     * Executes the given action if this is a success result.
     */
    inline fun onSuccess(action: (T) -> Unit): AdResult<T> {
        // Runs the action only for Success and returns the same instance, so onSuccess and
        // onFailure can be chained in either order.
        if (this is Success) action(value)
        return this
    }

    /**
     * Executes the given action if this is a failure result.
     */
    inline fun onFailure(action: (AdError) -> Unit): AdResult<T> {
        // Returns this unchanged even after the action runs, keeping the original result for
        // further chaining.
        if (this is Failure) action(error)
        return this
    }

    /**
     * The factories return AdResult<T> rather than Success or Failure, so failure() can match any
     * expected T; Failure itself is AdResult<Nothing>.
     */
    companion object {
        /**
         * Creates a success result with the given value.
         */
        fun <T> success(value: T): AdResult<T> = Success(value)

        /**
         * Creates a failure result with the given error.
         */
        fun <T> failure(error: AdError): AdResult<T> = Failure(error)
    }
}
