package com.privinor.app.ui.about

/**
 * [AboutUpdateActions] that only runs the interface's default behaviour.
 */
object NoUpdateActions : AboutUpdateActions {
  /**
   * Each override only calls super, so behaviour is exactly the interface defaults.
   */
  override fun checkNow() {
    super.checkNow()
  }

  override fun setAutoCheck(enabled: Boolean) {
    super.setAutoCheck(enabled)
  }

  override fun setTestVersions(enabled: Boolean) {
    super.setTestVersions(enabled)
  }
}
