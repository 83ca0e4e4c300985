package com.privinor.app.ui.switcher

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import com.privinor.app.switcher.Edge
import com.privinor.core.core.Engine
import com.privinor.core.core.PhoneKind
import com.privinor.core.core.Transport
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.ConnectionMethod
import com.privinor.core.settings.DayNight
import com.privinor.core.settings.InterfaceSize
import com.privinor.core.settings.WirelessPath

/**
 * Everything the switcher needs to render, as plain data.
 */
data class SwitcherUi(
    val phoneName: String?,
    val engine: Engine,
    val transport: Transport,
    val path: WirelessPath?,
    val connectedSince: Long?,
    val otherPhones: List<PairedPhone>,
    /** Phone kinds currently seen on USB. */
    val usbKinds: Set<PhoneKind> = emptySet(),
    /** Non-null while switching to another phone. */
    val switchingTo: String? = null,
    val method: ConnectionMethod = ConnectionMethod.AUTOMATIC,
    val interfaceSize: InterfaceSize = InterfaceSize.MEDIUM,
    /** Sizes that enlarge the picture; null when not known. */
    val sizesThatGrow: List<InterfaceSize>? = null,
    /** The user's own size, used when [interfaceSize] is CUSTOM. */
    val customSize: Int = 165,
    val sizePending: Boolean = false,
    val dayNight: DayNight = DayNight.AUTOMATIC,
    val dimmer: Int = 0,
    val page: SwitcherPage = SwitcherPage.MAIN,
    /** Which edge the drawer sits on. */
    val edge: Edge = Edge.RIGHT,
    /** Insets the panel keeps clear of the system bars. */
    val safePadding: PaddingValues = PaddingValues(0.dp),
)
