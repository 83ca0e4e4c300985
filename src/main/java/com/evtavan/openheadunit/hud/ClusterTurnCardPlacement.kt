/*
 * Computes a pixel box for the turn card: a branch picks a target width and centre, then the width
 * is clamped, the height follows a fixed aspect ratio, and the box is shifted to stay on the
 * panel.
 */
package com.evtavan.openheadunit.hud

/**
 * Where to anchor the turn card on the cluster HUD.
 */
object ClusterTurnCardPlacement {
    data class Box(val left: Int, val top: Int, val width: Int, val height: Int)

    private const val ASPECT = 2.64f
    private const val SAFE_LEFT = 35
    private const val SAFE_RIGHT = 36

    fun card(
        panelWidth: Int,
        panelHeight: Int,
        plan: ClusterMapConfig.Window?
    ): Box? {
        if (panelWidth <= 0 || panelHeight <= 0) return null
        // Share of the panel left between the left and right safe margins (percent).
        val safeWidth = panelWidth * (100 - SAFE_LEFT - SAFE_RIGHT) / 100

        // With no plan the card sits right of centre, sized from the safe width; a full map scales
        // it by panel width; otherwise it is centred in the plan's window near its top.
        val (targetWidth, centerX, centerY) = when {
            plan == null -> {
                Triple(
                    safeWidth * 55 / 100,
                    panelWidth * 76 / 100,
                    panelHeight * 30 / 100
                )
            }
            plan.fullMap -> {
                Triple(
                    panelWidth * 16 / 100,
                    panelWidth * 35 / 100,
                    plan.top + plan.height * 25 / 100
                )
            }
            else -> {
                Triple(
                    plan.width * 80 / 100,
                    plan.left + plan.width / 2,
                    plan.top + plan.height * 22 / 100
                )
            }
        }

        val width = targetWidth.coerceIn(150, panelWidth)
        // Example: a 1920-wide panel with no plan gives safe width 556, width 305, height 115.
        val height = (width / ASPECT).toInt().coerceAtLeast(58).coerceAtMost(panelHeight)
        // Clamping the origin moves the box back onto the panel rather than shrinking it.
        val left = (centerX - width / 2).coerceIn(0, panelWidth - width)
        val top = (centerY - height / 2).coerceIn(0, panelHeight - height)
        return Box(left, top, width, height)
    }
}
