/*
 * Stacks a map view and a player view in one FrameLayout and shows one or the other according to
 * the cluster player setting. Attaching starts observing that setting and refreshes at once, and
 * detaching stops the observer. refresh reads the setting on each call and combines it with the
 * output flag. When the player is enabled, it posts a check that calls onPlayerShown only if the
 * view is still attached and the player is shown.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.evvelin.xcertplay.airplay.ClusterPlayerSettings

// 把导航地图和副屏播放器装进同一个容器，按开关切换显示哪一个。
internal class ClusterDashboardView(
    context: Context,
    private val map: View,
    playerParams: LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT,
    ),
    private val onPlayerShown: () -> Unit = {},
    private val legacyBounds: Boolean = false,
) : FrameLayout(context) {
    private val player = ClusterPlayerView(context)
    // Holds the unsubscribe function from observe while attached, and is cleared on detach.
    private var stopSettings: (() -> Unit)? = null
    // Starts true, so the container stays visible until setOutputVisible(false) is called.
    private var outputVisible = true

    init {
        // The map is added first, so the player added next draws above it.
        addView(map, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ))
        addView(player, playerParams)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Outside legacy mode the player keeps the playerParams given to the constructor.
        if (!legacyBounds) return
        // 旧布局下按计算出的区域摆放播放器。
        val plan = LegacyClusterLayout.plan(w, h) ?: return
        // Reached only for a non-null plan, and the margins place the player's top-left corner
        // inside this frame.
        player.layoutParams = LayoutParams(plan.width, plan.height).apply {
            leftMargin = plan.left
            topMargin = plan.top
        }
    }

    // 显示层只观察开关变化。
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each settings change re-runs refresh, and the returned function is kept for detach.
        stopSettings = ClusterPlayerSettings.observe(context) { refresh() }
        refresh()
    }

    // 保留播放器，只隐藏画面。
    fun setOutputVisible(visible: Boolean) {
        outputVisible = visible
        player.setOutputVisible(visible)
        refresh()
    }

    private fun refresh() {
        val enabled = ClusterPlayerSettings.enabled(context)
        // With the player enabled and output hidden, the whole container becomes INVISIBLE but
        // keeps its space, and with the player disabled it is always VISIBLE with the map shown.
        visibility = if (enabled && !outputVisible) INVISIBLE else VISIBLE
        map.visibility = if (enabled) GONE else VISIBLE
        player.visibility = if (enabled) VISIBLE else GONE
        if (enabled) {
            post {
                // 延后执行，播放器确实显示时才回调。
                if (isAttachedToWindow && player.isShown) onPlayerShown()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Unregisters and drops the observer, so the next attach registers a fresh one.
        stopSettings?.invoke()
        stopSettings = null
        super.onDetachedFromWindow()
    }
}
