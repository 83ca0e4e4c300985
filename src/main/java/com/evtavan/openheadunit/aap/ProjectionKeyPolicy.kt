package com.evtavan.openheadunit.aap

/**
 * Decides whether a key press is delivered to the Android Auto projection.
 */
object ProjectionKeyPolicy {
    /** True for the back key when it is bound to an action in [actionToPhysicalKeyCode]. */
    fun shouldRouteBackKeyToProjection(
        actionToPhysicalKeyCode: Map<Int, Int>,
        keyCode: Int
    ): Boolean {
        // Any action bound to the back key is enough; which action it is does not matter.
        return keyCode == android.view.KeyEvent.KEYCODE_BACK &&
            actionToPhysicalKeyCode.containsValue(android.view.KeyEvent.KEYCODE_BACK)
    }
}
