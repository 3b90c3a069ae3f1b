/*
 * Forwards each click on an ad unit row to DebugActivity.onAdUnitClicked with the captured config,
 * its index in the list, the container, label, title and subtitle, and the clicked view as the
 * last argument.
 */
package adsmanager.core.debug

import adsmanager.core.configuration.AdUnitConfig

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class AdUnitRowClickListener(
    val activity: DebugActivity,
    val config: AdUnitConfig,
    val index: Int,
    val list: List<*>,
    val container: LinearLayout,
    val label: TextView,
    val title: String,
    val subtitle: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        DebugActivity.onAdUnitClicked(
            activity,
            config,
            index,
            list,
            container,
            label,
            title,
            subtitle,
            view
        )
    }
}
