// Stand-in for Geely's input service AIDL interfaces (com.geely.inputservice, IInputManager and
// IInputListener of the OneOS API); only the calls the wheel-key bridge makes.
package com.geely.lib.oneosapi.input

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IInputListener : IInterface {
    fun onShortClick(keyCode: Int, softKeyFunction: Int)
    fun onDoubleClick(keyCode: Int, softKeyFunction: Int)
    fun onHoldingPressStarted(keyCode: Int, softKeyFunction: Int)
    fun onHoldingPressStopped(keyCode: Int, softKeyFunction: Int)
    fun onLongPressTriggered(keyCode: Int, softKeyFunction: Int)
    fun onKeyCodeEvent(keyCode: Int, event: Int, softKeyFunction: Int)

    abstract class Stub : Binder(), IInputListener {
        override fun asBinder(): IBinder = this
    }
}

interface IInputManager : IInterface {
    fun registerListener(listener: IInputListener, packageName: String, codes: IntArray)
    fun unregisterListener(listener: IInputListener, packageName: String)

    abstract class Stub : Binder(), IInputManager {
        override fun asBinder(): IBinder = this

        companion object {
            /** The stand-in service lives in this process, so its binder is the manager itself. */
            fun asInterface(binder: IBinder?): IInputManager = binder as IInputManager
        }
    }
}
