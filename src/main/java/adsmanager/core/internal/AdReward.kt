/*
 * Pairs a reward's type label with its integer amount.
 */
package adsmanager.core.internal

data class AdReward(
    val type: String,
    val amount: Int
)
