package com.privinor.app.ui.about

/**
 * About-screen callbacks backing the Updates section. Every action defaults to a no-op.
 */
interface AboutUpdateActions {
    /**
     * Empty defaults let an implementation override only the actions it supports.
     */
    fun checkNow() {}

    fun setAutoCheck(enabled: Boolean) {}

    fun setTestVersions(enabled: Boolean) {}
}
