package adsmanager.core.debug

import adsmanager.core.AdType
import adsmanager.core.configuration.PlacementConfig

import android.content.DialogInterface
import android.widget.EditText

import androidx.appcompat.widget.SwitchCompat

import kotlin.jvm.internal.Ref

/**
 * Captures every control of the placement config dialog. Here config comes before ref6 and label
 * comes last, unlike AddPlacementConfigListener, so the order must match onSaveConfigClicked.
 */
class SavePlacementConfigListener(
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
    val config: PlacementConfig,
    val ref6: Ref.ObjectRef<*>,
    val ref7: Ref.ObjectRef<*>,
    val label: String
) : DialogInterface.OnClickListener {
    /**
     * The ObjectRef fields wrap variables the creating code can still reassign, so values are read
     * at click time. dialog and which follow the captured values.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        DebugActivity.onSaveConfigClicked(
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
            config,
            ref6,
            ref7,
            label,
            dialog,
            which
        )
    }
}
