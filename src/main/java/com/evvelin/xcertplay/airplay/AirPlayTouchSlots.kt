/*
 * Keeps touch contact ids on stable slot indices across reports, since pointers and held persist
 * between assign calls. Returned contacts carry their slot index as id and come back in slot
 * order.
 */
package com.evvelin.xcertplay.airplay

/** Allocates stable multi-touch slots for AirPlay contact ids. */
class AirPlayTouchSlots(private val slots: Int) {
    private val pointers = arrayOfNulls<Int>(slots)
    private val held = arrayOfNulls<AirPlayContact>(slots)

    fun assign(contacts: List<AirPlayContact>): List<AirPlayContact> {
        val report = arrayOfNulls<AirPlayContact>(slots)
        for (contact in contacts) {
            // A known id keeps its slot. A new id takes the lowest free slot only if it is down.
            // Otherwise it is dropped, as is any new contact when all slots are taken.
            val slot = pointers.indexOf(contact.id).takeIf { it >= 0 }
                ?: pointers.indexOf(null).takeIf { it >= 0 && contact.down }
                ?: continue
            pointers[slot] = contact.id
            report[slot] = contact.copy(id = slot)
        }
        for (slot in 0 until slots) {
            // A held contact missing from this report is repeated with down false, which frees its
            // slot. For example, if slot 1 held id 7 and contacts omits 7, slot 1 reports up and
            // is cleared.
            if (report[slot] == null) report[slot] = held[slot]?.copy(down = false)
            val value = report[slot]
            if (value != null && value.down) {
                held[slot] = value
            } else {
                held[slot] = null
                pointers[slot] = null
            }
        }
        return report.filterNotNull()
    }
}
