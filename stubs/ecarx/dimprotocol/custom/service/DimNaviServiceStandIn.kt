// Stand-in for Geely's cluster projection service "DimNaviService" (IDimNaviService, found through
// android.os.ServiceManager): transaction 9 notifyDimProjectScreenSwitch(int), 10
// getDimProjectScreenStatus(). It only keeps the switch state.
package ecarx.dimprotocol.custom.service

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

class DimNaviServiceStandIn : Binder(), IInterface {
    @Volatile var projecting = false
        private set

    override fun asBinder(): IBinder = this

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(DESCRIPTOR)
        when (code) {
            9 -> projecting = data.readInt() != 0
            10 -> { reply?.writeNoException(); reply?.writeInt(if (projecting) 1 else 0); return true }
            else -> return super.onTransact(code, data, reply, flags)
        }
        reply?.writeNoException()
        return true
    }

    companion object { const val DESCRIPTOR = "ecarx.dimprotocol.custom.service.IDimNaviService" }
}
