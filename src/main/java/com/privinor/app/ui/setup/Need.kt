package com.privinor.app.ui.setup

/** How much of a gap the flow treats a permission as. */
internal enum class Need {

    /** Needed. */
    REQUIRED,

    /** Worse without it. */
    RECOMMENDED,

    /** Nice-to-have. */
    OPTIONAL,
}
