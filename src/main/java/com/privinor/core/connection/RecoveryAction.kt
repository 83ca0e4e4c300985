package com.privinor.core.connection

/** One step of connection recovery. */
enum class RecoveryAction {
  /**
   * Ordinals follow declaration order, so reordering changes ordinal() values.
   */
  NUDGE,

  RESWITCH_USB,

  RETRY_STEP,

  RESET_WIFI_DIRECT,

  NEXT_PATH,

  ASK_REPLUG,

  GIVE_UP,
}
