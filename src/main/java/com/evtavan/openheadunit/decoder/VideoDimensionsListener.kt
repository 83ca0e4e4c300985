package com.evtavan.openheadunit.decoder

/**
 * Notified when the decoder learns the real decoded video dimensions,
 * which may differ from the advertised ones.
 */
interface VideoDimensionsListener {
    fun onVideoDimensionsChanged(width: Int, height: Int)
}
