/*
 * Two-valued outcome of an ad view: failure or success.
 */
package adsmanager.core.internal

enum class AdViewResult {
    FAIL, SUCCESS
}
