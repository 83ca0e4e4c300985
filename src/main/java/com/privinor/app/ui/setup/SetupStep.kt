package com.privinor.app.ui.setup

/**
 * The wizard's steps, in order.
 */
enum class SetupStep {
  /**
   * next() and back() move by ordinal, so reordering entries reorders the wizard.
   */
  WELCOME,
  PERMISSIONS,
  CAR,
  SIZE,
  PAIR,
  DONE,
}
