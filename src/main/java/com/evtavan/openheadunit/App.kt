package com.evtavan.openheadunit

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import com.evtavan.openheadunit.connection.CommManager
import com.evtavan.openheadunit.decoder.VideoDecoder
import com.evtavan.openheadunit.utils.Settings

/** Base application of an app that embeds the Android Auto engine. */
open class App : Application() {

    /** Whether this process sets the engine up at start; the others build it on first use. */
    open fun initializesAndroidAutoEngine(): Boolean = true

    override fun onCreate() {
        super.onCreate()
        if (initializesAndroidAutoEngine()) provide(this)
    }

    /** The engine's shared parts, one per process. */
    class Component(val context: Context) {
        val settings = Settings(context)
        val videoDecoder = VideoDecoder("main")
        val clusterVideoDecoder = VideoDecoder("cluster")
        val commManager = CommManager(context, settings, videoDecoder)
    }

    companion object {
        @Volatile private var component: Component? = null

        /** The parts of this process's application (one per Application instance). */
        fun provide(context: Context): Component {
            val app: Context = when (context) {
                is Application -> context
                is Service -> context.application
                is Activity -> context.application
                else -> context.applicationContext
            }
            return component?.takeIf { it.context === app } ?: synchronized(this) {
                component?.takeIf { it.context === app } ?: Component(app).also { component = it }
            }
        }
    }
}
