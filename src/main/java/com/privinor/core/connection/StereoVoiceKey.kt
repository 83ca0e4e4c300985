package com.privinor.core.connection

import android.content.Context
import android.content.Intent
import com.privinor.core.connection.aa.AaCommandReceiver
import com.privinor.core.core.Engine
import com.evvelin.xcertplay.CarPlayHostIntegration

/**
 * The in-app mirror of the wheel's voice key: Siri on CarPlay, the voice command on Android Auto.
 */
object StereoVoiceKey {

    /** True when something claimed the trigger. */
    fun press(context: Context, engine: Engine): Boolean = when (engine) {
        // The result is whatever requestSiri reports about claiming the trigger.
        Engine.CARPLAY -> CarPlayHostIntegration.requestSiri()
        Engine.ANDROID_AUTO -> {
            // The explicit class sends this only to the app's own receiver. True is returned
            // without knowing whether it was handled.
            context.sendBroadcast(
                Intent("com.privinor.app.action.AA2_COMMAND")
                    .setClass(context, AaCommandReceiver::class.java)
                    .putExtra("command", "voice"),
            )
            true
        }
    }
}
