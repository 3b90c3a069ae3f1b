/*
 * Forwards each click on an ad type row to DebugActivity.onAdTypeClicked, passing the values
 * captured at construction plus the clicked view, so all handling stays in DebugActivity.
 */
package adsmanager.core.debug

import adsmanager.core.AdType

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class AdTypeRowClickListener(
    val activity: DebugActivity,
    val name: String,
    val map: Map<*, *>,
    val adType: AdType,
    val container: LinearLayout,
    val label: TextView
) : View.OnClickListener {
    override fun onClick(view: View) {
        DebugActivity.onAdTypeClicked(
            activity,
            name,
            map,
            adType,
            container,
            label,
            view
        )
    }
}
