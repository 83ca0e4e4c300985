package com.privinor.app.diagnostics

/**
 * Where the CarPlay auth library is coming from.
 */
enum class CarPlayAuthSource {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes both.
     */
    BUNDLED,

    INSTALLED,

    MISSING,

    EXTERNAL,
}
