package com.privinor.app.diagnostics

/** A hardware video decoder and its largest supported frame; sizes are null when unknown. */
data class DecoderInfo(val name: String, val maxWidth: Int?, val maxHeight: Int?)
