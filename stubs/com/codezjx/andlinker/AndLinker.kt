// Stand-in for the AndLinker IPC library (com.codezjx.library:andlinker, served by no registry we
// use). It binds the remote service by package and action like the library; with no such service
// here the bind fails and onUnBind is reported. create() answers through a dynamic proxy that
// has no remote to call.
package com.codezjx.andlinker

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.lang.reflect.Proxy

class AndLinker private constructor(private val context: Context, private val packageName: String, private val action: String) {
    interface BindCallback {
        fun onBind()
        fun onUnBind()
    }

    private var callback: BindCallback? = null
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) { callback?.onBind() }
        override fun onServiceDisconnected(name: ComponentName) { callback?.onUnBind() }
    }

    fun setBindCallback(callback: BindCallback) { this.callback = callback }

    fun bind() {
        val bound = runCatching {
            context.bindService(Intent(action).setPackage(packageName), connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (!bound) callback?.onUnBind()
    }

    fun unbind() { runCatching { context.unbindService(connection) } }

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T =
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, _ ->
            throw UnsupportedOperationException("AndLinker: no remote for ${method.name}")
        } as T

    class Builder(private val context: Context) {
        private var packageName = ""
        private var action = ""
        fun packageName(name: String) = apply { packageName = name }
        fun action(action: String) = apply { this.action = action }
        fun build() = AndLinker(context, packageName, action)
    }
}
