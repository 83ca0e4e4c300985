package com.evtavan.openheadunit.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import com.evtavan.openheadunit.App
import com.evtavan.openheadunit.HostIntegration

/** Media buttons while Android Auto is engaged: the host may learn them, else they go to the phone. */
class RemoteControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        } ?: return
        if (HostIntegration.onLearnMediaButton?.invoke(event) == true) return
        if (event.action == KeyEvent.ACTION_DOWN) App.provide(context).commManager.sendKey(event.keyCode)
    }
}
