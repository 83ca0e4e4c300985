/*
 * Lists the selectable interface sizes, from SMALL through EXTRA_LARGE, plus CUSTOM.
 */
package com.privinor.core.settings

/**
 * The interface size.
 */
enum class InterfaceSize() {
    SMALL,
    MEDIUM,
    LARGE,
    EXTRA_LARGE,
    CUSTOM,
    ;

}
