/*
 * Positive-button handler of the placement dialog for a placement that has no config of its own
 * yet. It holds the dialog's controls and hands them, with the dialog and button, to
 * DebugActivity.onDialogConfirmClicked. That method builds a new config under placementName from
 * the control values and passes it to callback, which DebugActivity wires to applyPlacementConfig.
 * Refs for the controls of other ad types hold null.
 */
package adsmanager.core.debug

import adsmanager.core.AdType

import android.content.DialogInterface
import android.widget.EditText

import androidx.appcompat.widget.SwitchCompat

import kotlin.jvm.internal.Ref

/**
 * Same captured controls as SavePlacementConfigListener, but placementName comes before autoDisplayRef
 * and a callback replaces the PlacementConfig.
 */
class AddPlacementConfigListener(
    val enabledSwitch: SwitchCompat,
    val maxImpressionsEdit: EditText,
    val maxImpressionsEnabledSwitch: SwitchCompat,
    val firstSessionSwitch: SwitchCompat,
    val payingUserSwitch: SwitchCompat,
    val minIntervalEdit: EditText,
    val resetTimerSwitch: SwitchCompat,
    val timerEnabledSwitch: SwitchCompat,
    val delayToShowEdit: EditText,
    val adType: AdType,
    val fallbackToRewardedRef: Ref.ObjectRef<*>,
    val backFromBackgroundRef: Ref.ObjectRef<*>,
    val minTimeBackgroundRef: Ref.ObjectRef<*>,
    val fallbackToInterstitialRef: Ref.ObjectRef<*>,
    val delayRewardCallbackRef: Ref.ObjectRef<*>,
    val activity: DebugActivity,
    val placementName: String,
    val autoDisplayRef: Ref.ObjectRef<*>,
    val autoPositionLeftRightRef: Ref.ObjectRef<*>,
    val callback: Function1<*, *>
) : DialogInterface.OnClickListener {
    /**
     * The ObjectRef values are read when the button is pressed. The callback is passed before
     * dialog and which.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Arguments must follow onDialogConfirmClicked's order exactly: many share a type (several
        // SwitchCompat, EditText and ObjectRef), so a swap would still compile but read the wrong
        // control.
        DebugActivity.onDialogConfirmClicked(
            enabledSwitch,
            maxImpressionsEdit,
            maxImpressionsEnabledSwitch,
            firstSessionSwitch,
            payingUserSwitch,
            minIntervalEdit,
            resetTimerSwitch,
            timerEnabledSwitch,
            delayToShowEdit,
            adType,
            fallbackToRewardedRef,
            backFromBackgroundRef,
            minTimeBackgroundRef,
            fallbackToInterstitialRef,
            delayRewardCallbackRef,
            activity,
            placementName,
            autoDisplayRef,
            autoPositionLeftRightRef,
            callback,
            dialog,
            which
        )
    }
}
