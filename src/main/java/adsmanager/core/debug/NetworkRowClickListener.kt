/*
 * Forwards a tap on a network row to DebugActivity.onNetworkClicked, together with the ad type,
 * list, views and texts captured when the listener was built.
 */
package adsmanager.core.debug

import adsmanager.core.AdType

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class NetworkRowClickListener(
    val adType: AdType,
    val activity: DebugActivity,
    val list: List<*>,
    val container: LinearLayout,
    val label: TextView,
    val title: String,
    val subtitle: String
) : View.OnClickListener {
    /**
     * The clicked view goes last, after the captured fields.
     */
    override fun onClick(view: View) {
        DebugActivity.onNetworkClicked(
            adType,
            activity,
            list,
            container,
            label,
            title,
            subtitle,
            view
        )
    }
}
