/*
 * Forwards each click on a placement row to DebugActivity.onPlacementClicked, passing the
 * placement name, its config, ad type, map, container, label and subtitle captured at
 * construction, followed by the clicked view.
 */
package adsmanager.core.debug

import adsmanager.core.AdType
import adsmanager.core.configuration.PlacementConfig

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class PlacementRowClickListener(
    val activity: DebugActivity,
    val placementName: String,
    val config: PlacementConfig,
    val adType: AdType,
    val map: Map<*, *>,
    val container: LinearLayout,
    val label: TextView,
    val subtitle: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        DebugActivity.onPlacementClicked(
            activity,
            placementName,
            config,
            adType,
            map,
            container,
            label,
            subtitle,
            view
        )
    }
}
