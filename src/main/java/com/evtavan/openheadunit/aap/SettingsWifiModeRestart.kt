package com.evtavan.openheadunit.aap

/** Re-runs Wi-Fi mode init unless the service is being destroyed or the Wi-Fi ready timeout is still active. */
internal fun AapService.restartWifiModeIfIdle() {
    // A null timeout job counts as inactive, so init still runs.
    if (!isDestroying && wifiReadyTimeoutJob?.isActive != true) initWifiMode()
}
