package com.evtavan.openheadunit.aap.protocol.messages

import android.content.Context
import com.evtavan.openheadunit.hud.ClusterMapConfig
import com.evtavan.openheadunit.utils.Settings

/** What the cluster display offers the phone: its map window, theme and codec profile. */
object ClusterDisplayServices {
    /** The theme the cluster reported last, or the stored one ("cluster-theme"). */
    fun theme(context: Context, settings: Settings): ClusterMapConfig.Theme =
        ClusterMapConfig.reportedTheme ?: ClusterMapConfig.Theme.of(settings.prefs.getInt("cluster-theme", 0))

    fun window(context: Context, settings: Settings): ClusterMapConfig.Window? =
        if (settings.clusterMapEnabled) ClusterMapConfig.window(theme(context, settings)) else null

    fun profile(context: Context, settings: Settings): ClusterMapConfig.Profile =
        ClusterMapConfig.profile(
            ClusterMapConfig.Size.of(settings.prefs.getInt("cluster-size", 0)),
            ClusterMapConfig.Detail.of(settings.prefs.getInt("cluster-detail", 1)),
            settings.prefs.getInt("cluster-marker-x", 0),
            settings.prefs.getInt("cluster-marker-y", 0),
            ClusterMapConfig.Width.of(settings.prefs.getInt("cluster-width", 0)),
            window(context, settings),
        )
}
