package com.privinor.app.ui.theme

/**
 * User-selectable rendering-quality preference.
 *
 *   AUTO — resolve from the device via [com.privinor.core.connection.DeviceSignals.liteRendering]
 *   FULL — always the full rendering
 *   LITE — always the LITE rendering
 */
enum class RenderingMode { AUTO, FULL, LITE }
