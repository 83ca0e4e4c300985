package com.privinor.app.ui.setup

// Function references onto the setup actions, one per panel button.
private class NameCardMakeVisible(private val receiver: SetupActions) : () -> Unit {
  /**
   * Each call forwards to makeVisible and holds no state of its own.
   */
  override fun invoke() = receiver.makeVisible()
}
