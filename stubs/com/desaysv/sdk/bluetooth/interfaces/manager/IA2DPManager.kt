// Stand-in for the Desay SV head unit's Bluetooth SDK A2DP manager interface (served remotely by
// com.desaysv.ivi.vds.bt through AndLinker). Only the calls J8BluetoothMedia makes.
package com.desaysv.sdk.bluetooth.interfaces.manager

interface IA2DPManager {
    /** 2 = connected, 0 = disconnected. */
    fun getConnectionState(address: String): Int
    fun connect(address: String): Boolean
    fun disconnect(address: String): Boolean
}
