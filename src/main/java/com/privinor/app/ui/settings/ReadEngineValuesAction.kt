/*
 * Wraps the engine-value read as a suspend callback taking a coroutine scope, returning the string
 * map from readEngineValues.
 */
package com.privinor.app.ui.settings

import com.privinor.core.settings.EngineAccess
import kotlinx.coroutines.CoroutineScope

private class ReadEngineValuesAction(private val access: EngineAccess) : suspend (CoroutineScope) -> Map<String, String> {
    override suspend fun invoke(scope: CoroutineScope) = readEngineValues(access)
}
