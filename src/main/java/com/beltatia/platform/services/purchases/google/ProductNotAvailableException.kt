/*
 * An Exception subtype with no message or cause of its own.
 */
package com.beltatia.platform.services.purchases.google

class ProductNotAvailableException : Exception()
