/*
 * Renders a diagnostics card that runs a microphone loopback test and shows its progress and
 * outcome. Three pieces of remembered state drive it: running gates the start button, status holds
 * the string resource id of the current message, and peak holds the last reported peak percent. A
 * click checks the record permission, reads the stored mic gain and call-audio setting, then
 * launches CallAudioTest.run in the card's coroutine scope, whose phase callback and final result
 * both write status. While sessionRunning is true and no test is in progress, the card shows a
 * busy message and hides the start button.
 */
package com.privinor.app.ui.diagnostics

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.privinor.app.R
import com.privinor.app.diagnostics.CallAudioTest
import com.privinor.app.ui.premium.GlassButton
import com.privinor.app.ui.settings.GlassGroup
import com.privinor.app.ui.settings.RowGlyph
import com.privinor.app.ui.settings.isCar
import com.privinor.app.ui.settings.rowPadding
import com.privinor.core.settings.UnifiedSettingsStore
import kotlinx.coroutines.launch

/**
 * CALL / MIC HEALTH card.
 *
 * One-tap loopback of the microphone chain: records with the configured mic
 * gain, plays the take back and reports the recorded peak. The start button is
 * hidden while a projection session is running.
 */
@Composable
fun CallAudioTestCard(sessionRunning: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True from the click until the result has been mapped; while true the start button is
    // removed, so a second test cannot be launched on top of the first.
    var running by remember { mutableStateOf(false) }
    // Holds a string resource id rather than text, so it is resolved with stringResource at
    // composition time; null means no message line is drawn.
    var status by remember { mutableStateOf<Int?>(null) }
    // Only read when status is the result message; the clipped, silent, failed, permission and
    // phase messages ignore it.
    var peak by remember { mutableStateOf(0) }

    GlassGroup(title = { Text(stringResource(R.string.carlink_diag_call_test)) }) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(rowPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowGlyph(R.drawable.carlink_ic_graphic_eq, MaterialTheme.colorScheme.onSurfaceVariant)
            // The gap is wider when isCar() returns true.
            Spacer(Modifier.width(if (isCar()) 24.dp else 16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.carlink_diag_call_test_detail),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The busy message wins only when no test is in progress, so a test already
                // running keeps showing its own phases even if a session starts meanwhile;
                // otherwise msg falls back to status, which may be null.
                val msg = when {
                    sessionRunning && !running -> R.string.carlink_diag_call_test_busy
                    else -> status
                }
                if (msg != null) {
                    Spacer(Modifier.height(8.dp))
                    // Marked as a polite live region so accessibility services announce each new
                    // phase or result without interrupting current speech.
                    Text(
                        text = if (msg == R.string.carlink_diag_call_test_result) {
                            // Only the result string takes an argument: with peak at 73 it is
                            // formatted with 73.
                            stringResource(msg, peak)
                        } else {
                            stringResource(msg)
                        },
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
            // Both conditions are needed: running hides the button during a test, sessionRunning
            // hides it while a session is active.
            if (!running && !sessionRunning) {
                GlassButton(
                    text = stringResource(R.string.carlink_diag_call_test_start),
                    onClick = {
                        if (ContextCompat.checkSelfPermission(
                                context, Manifest.permission.RECORD_AUDIO,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // No permission request is made here; the card only shows a message
                            // and the test does not start.
                            status = R.string.carlink_diag_call_test_permission
                            return@GlassButton
                        }
                        val store = UnifiedSettingsStore(context)
                        val settings = store.load()
                        running = true
                        scope.launch {
                            // Each phase reported by the test replaces status, so the message line
                            // moves from recording to playing before the final result overwrites
                            // it.
                            val result = CallAudioTest.run(
                                micGainDb = settings.micGainDb,
                                callsAsMedia = settings.callAudioAsMedia,
                            ) { phase ->
                                status = when (phase) {
                                    CallAudioTest.Phase.RECORDING ->
                                        R.string.carlink_diag_call_test_recording
                                    CallAudioTest.Phase.PLAYING ->
                                        R.string.carlink_diag_call_test_playing
                                }
                            }
                            when (result) {
                                is CallAudioTest.Result.Done -> {
                                    peak = result.peakPercent
                                    // A clipped take shows the clipped message instead of the
                                    // numeric result, although its peak is still stored.
                                    status = if (result.clipped) {
                                        R.string.carlink_diag_call_test_clipped
                                    } else {
                                        R.string.carlink_diag_call_test_result
                                    }
                                }
                                CallAudioTest.Result.Silent ->
                                    status = R.string.carlink_diag_call_test_silent
                                CallAudioTest.Result.Failed ->
                                    status = R.string.carlink_diag_call_test_failed
                            }
                            // Cleared after each mapped result, which brings the start button back
                            // unless a session is running.
                            running = false
                        }
                    },
                    icon = R.drawable.carlink_ic_mic,
                )
            }
        }
    }
}
