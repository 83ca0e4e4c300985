package com.evtavan.openheadunit.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evtavan.openheadunit.aap.AapService

/** The engine's own home: starts the service and steps aside; a host replaces it. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, AapService::class.java))
        finish()
    }
}
