package com.privinor.app.ui.about

import com.privinor.app.update.UpdateState

/** Everything the About Updates section needs beyond [AboutFacts]. */
data class AboutUpdatesUi(
    val supported: Boolean,
    val state: UpdateState,
    val autoCheck: Boolean,
    val lastCheck: Long,
    /** Current time used for relative timestamps; injectable. */
    val now: Long = System.currentTimeMillis(),
    /** "Install test versions" opt-in. */
    val testVersions: Boolean = false,
)
