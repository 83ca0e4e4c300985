/*
 * Groups the tap handlers for the Bluetooth, network and phones status entries.
 */
package com.privinor.app.ui.home

class StatusTaps(
    val onBluetooth: () -> Unit,
    val onNetwork: () -> Unit,
    val onPhones: () -> Unit,
)
