/*
 * Connects the placement config dialog's button to DebugActivity.onSaveConfigClicked. The
 * constructor captures the dialog's switches and text fields, the ad type, the activity, the
 * config being edited and the placement name. The Ref.ObjectRef holders are passed on as the
 * holders themselves, so whatever they contain when the button is pressed reaches the handler, not
 * what they held at construction. Nothing is read or changed here; all saving happens in
 * DebugActivity.
 */
package adsmanager.core.debug

import adsmanager.core.AdType
import adsmanager.core.configuration.PlacementConfig

import android.content.DialogInterface
import android.widget.EditText

import androidx.appcompat.widget.SwitchCompat

import kotlin.jvm.internal.Ref

/**
 * Captures every control of the placement config dialog. Here config comes before autoDisplayRef and
 * placementName comes last, unlike AddPlacementConfigListener, so the order must match onSaveConfigClicked.
 */
class SavePlacementConfigListener(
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
    val config: PlacementConfig,
    val autoDisplayRef: Ref.ObjectRef<*>,
    val autoPositionLeftRightRef: Ref.ObjectRef<*>,
    val placementName: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The twenty captured values go first, in constructor order, followed by the dialog and
        // the which code that DialogInterface supplies to identify the pressed button.
        DebugActivity.onSaveConfigClicked(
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
            config,
            autoDisplayRef,
            autoPositionLeftRightRef,
            placementName,
            dialog,
            which
        )
    }
}
