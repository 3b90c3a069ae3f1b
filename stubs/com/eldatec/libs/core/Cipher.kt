// Stand-in for the game's string cipher (com.eldatec.libs.core.Cipher). It decodes nothing: the
// hidden strings passed to it stay hidden, and every call gives "".
package com.eldatec.libs.core

object Cipher {
    @JvmStatic
    fun decrypt(encrypted: String): String = ""
}
