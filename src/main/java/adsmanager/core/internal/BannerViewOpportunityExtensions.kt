/*
 * Gives the milliseconds elapsed since this opportunity's timestamp, by wall clock.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BannerViewOpportunity

fun BannerViewOpportunity.millisecondsSinceStart(): Long {
    return System.currentTimeMillis() - timestamp
}
