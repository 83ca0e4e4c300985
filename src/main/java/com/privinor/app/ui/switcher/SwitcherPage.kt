/*
 * Names the switcher pages that SwitcherActions.showPage navigates between.
 */
package com.privinor.app.ui.switcher

enum class SwitcherPage {
    MAIN,
    CONNECTION_TYPE,
    CUSTOM_SIZE,
}
