package com.evtavan.openheadunit.aap

/** A buffer whose first [limit] bytes are valid. */
class ByteArrayWithLimit(val data: ByteArray, val limit: Int)
