/*
 * Handles a stereo voice key press and finishes. If Connection's state is Active, it asks
 * StereoVoiceKey to press for that session's engine. Otherwise it opens the system voice
 * assistant.
 */
package com.privinor.core.entry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.privinor.core.connection.Connection
import com.privinor.core.connection.SessionState
import com.privinor.core.connection.StereoVoiceKey
import com.privinor.core.core.Engine
import com.privinor.core.diagnostics.EventLog

class VoiceCommandActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = (Connection.get(this).state.value as? SessionState.Active)?.request?.engine
        // With an active session, send the voice key to the phone's engine; with no
        // session, open the system voice assistant instead.
        val sent = engine != null && StereoVoiceKey.press(this, engine)
        EventLog.add("CarLink", "stereo voice key: ${if (engine != null) "$engine assistant, sent=$sent" else "no session, system assistant"}")
        // The system assistant opens only when there is no engine, so a failed press does not fall
        // back to it.
        if (engine == null) {
            // runCatching drops any failure to start it, such as no activity handling the action.
            runCatching { startActivity(Intent(VOICE_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        finish()
    }

    private companion object { const val VOICE_ASSIST = Intent.ACTION_VOICE_ASSIST }
}
