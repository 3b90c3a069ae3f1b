/*
 * Two user types, declared as INVALID_USER_TYPE then PAYING_USER_USER_TYPE.
 */
package com.brirarix.libs.ads.core.domain

enum class UserType {
    INVALID_USER_TYPE,
    PAYING_USER_USER_TYPE
}
