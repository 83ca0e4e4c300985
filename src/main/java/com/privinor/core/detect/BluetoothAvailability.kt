/*
 * Four readiness states, keeping switched-off apart from missing permission.
 */
package com.privinor.core.detect

/**
 * 车机蓝牙就绪状态（关着和没授权分开表示，不混成一句）。
 */
enum class BluetoothAvailability {
    READY,
    OFF,
    NO_PERMISSION,
    UNSUPPORTED,
}
