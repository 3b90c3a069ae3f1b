/*
 * Checks that DeepLinkSender holds links received before Unity's listener reports alive, keeping
 * only the latest. It hands that link over once the listener is alive. Later links go straight to
 * TFGDeepLinkListener's onDeepLinkReceived.
 */
package com.eldatec.libs.billing.unity

import android.net.Uri
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeepLinkSenderTest {
    @Test
    fun deepLinkIsHeldUntilUnityListens() {
        // The sender's state is static, so it is reset so earlier tests cannot leave a link or a
        // live listener.
        DeepLinkSender.bufferedDeepLink = ""
        DeepLinkSender.deepLinkListenerIsInitialized = false
        UnityPlayer.messages.clear()
        DeepLinkSender.NotifyReceivedDeepLink(Uri.parse("game://offer/1"))
        DeepLinkSender.NotifyReceivedDeepLink(Uri.parse("game://offer/2"))
        assertTrue(UnityPlayer.messages.isEmpty())
        // Going alive delivers the held offer/2; offer/1 was overwritten and is never sent.
        DeepLinkSender.DeepLinkReceiverIsAlive()
        DeepLinkSender.NotifyReceivedDeepLink(Uri.parse("game://offer/3"))
        assertEquals(
            listOf(listOf("TFGDeepLinkListener", "onDeepLinkReceived", "game://offer/2"),
                listOf("TFGDeepLinkListener", "onDeepLinkReceived", "game://offer/3")),
            UnityPlayer.messages.map { it.toList() }
        )
    }
}
