package com.evtavan.openheadunit.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evtavan.openheadunit.App

/**
 * Steering-wheel keys the head unit broadcasts (extra "keycode"): remapped through the key-codes
 * setting ("from-to"), then sent to the phone.
 */
class CarKeyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = intent.getIntExtra("keycode", intent.getIntExtra("keyCode", -1))
        if (code < 0) return
        val component = App.provide(context)
        component.commManager.sendKey(component.settings.keyCodes[code] ?: code)
    }
}
