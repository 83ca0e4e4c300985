package com.privinor.app.ui.about

/** Which About-screen sheet is currently shown. */
enum class AboutSheet {
    /**
     * NONE means no sheet is open over the About screen.
     */
    NONE,
    LICENSES,
    CREDITS,
}
