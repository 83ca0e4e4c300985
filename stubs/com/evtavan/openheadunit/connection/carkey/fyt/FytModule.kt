// Stand-in for the FYT head unit's AIDL interfaces (com.syu.ipc IRemoteToolkit / IRemoteModule /
// IModuleCallback, served by com.syu.ms). Only the members FytHeadUnit calls; a binder that is not
// a local implementation of the interface is refused.
package com.evtavan.openheadunit.connection.carkey.fyt

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface ModuleCallback : IInterface {
    fun update(updateCode: Int, ints: IntArray?, floats: FloatArray?, strings: Array<out String>?)

    abstract class Stub : Binder(), ModuleCallback {
        override fun asBinder(): IBinder = this
    }
}

interface RemoteModule : IInterface {
    fun register(callback: ModuleCallback, updateCode: Int, on: Int)
    fun unregister(callback: ModuleCallback, updateCode: Int)
}

interface RemoteToolkit : IInterface {
    fun getRemoteModule(module: Int): RemoteModule?

    abstract class Stub : Binder(), RemoteToolkit {
        init { attachInterface(this, DESCRIPTOR) }
        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "com.syu.ipc.IRemoteToolkit"
            fun asInterface(binder: IBinder): RemoteToolkit =
                binder.queryLocalInterface(DESCRIPTOR) as? RemoteToolkit
                    ?: throw UnsupportedOperationException("no FYT toolkit on this device")
        }
    }
}
