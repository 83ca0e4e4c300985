package com.privinor.app.ui.setup

import com.privinor.core.connection.PairingSession
import com.privinor.core.core.LinkState
import com.privinor.core.detect.PairedPhone
import com.privinor.core.settings.CarBrand
import com.privinor.core.settings.InterfaceSize

/** Immutable UI model for the setup wizard. */
internal data class SetupUi(
    val step: SetupStep,
    val permissions: List<SetupPermission>,
    /** Confirmed car brand. */
    val carBrand: CarBrand?,
    /** A brand that was detected but is not yet applied. */
    val detectedBrand: CarBrand?,
    val pairing: PairingSession.State,
    val carName: String?,
    val visible: Boolean,
    val link: LinkState,
    val phone: PairedPhone?,
    /** Phones the app has paired with before. */
    val knownPhones: List<PairedPhone> = emptyList(),
    val cable: Boolean = false,
    val wirelessUnavailable: Boolean = false,
    /** Only re-authorize the phone instead of running a first pairing. */
    val pairOnly: Boolean = false,
    /** The interface size; defaults to MEDIUM. */
    val interfaceSize: InterfaceSize = InterfaceSize.MEDIUM,
) {
    /** Still-missing permissions that are not OPTIONAL. */
    val missingNeeded: Int get() = permissions.count { !it.granted && it.item.need != Need.OPTIONAL }

    /** All missing permissions, OPTIONAL included. */
    val missing: Int get() = permissions.count { !it.granted }
}
