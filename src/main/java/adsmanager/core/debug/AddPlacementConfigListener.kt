package adsmanager.core.debug

import adsmanager.core.AdType

import android.content.DialogInterface
import android.widget.EditText

import androidx.appcompat.widget.SwitchCompat

import kotlin.jvm.internal.Ref

/**
 * Same captured controls as SavePlacementConfigListener, but label comes before ref6 and a
 * callback replaces the PlacementConfig.
 */
class AddPlacementConfigListener(
    val switch1: SwitchCompat,
    val edit1: EditText,
    val switch2: SwitchCompat,
    val switch3: SwitchCompat,
    val switch4: SwitchCompat,
    val edit2: EditText,
    val switch5: SwitchCompat,
    val switch6: SwitchCompat,
    val edit3: EditText,
    val adType: AdType,
    val ref1: Ref.ObjectRef<*>,
    val ref2: Ref.ObjectRef<*>,
    val ref3: Ref.ObjectRef<*>,
    val ref4: Ref.ObjectRef<*>,
    val ref5: Ref.ObjectRef<*>,
    val activity: DebugActivity,
    val label: String,
    val ref6: Ref.ObjectRef<*>,
    val ref7: Ref.ObjectRef<*>,
    val callback: Function1<*, *>
) : DialogInterface.OnClickListener {
    /**
     * The ObjectRef values are read when the button is pressed. The callback is passed before
     * dialog and which.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        DebugActivity.onDialogConfirmClicked(
            switch1,
            edit1,
            switch2,
            switch3,
            switch4,
            edit2,
            switch5,
            switch6,
            edit3,
            adType,
            ref1,
            ref2,
            ref3,
            ref4,
            ref5,
            activity,
            label,
            ref6,
            ref7,
            callback,
            dialog,
            which
        )
    }
}
