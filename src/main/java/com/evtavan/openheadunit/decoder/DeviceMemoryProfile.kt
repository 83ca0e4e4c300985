package com.evtavan.openheadunit.decoder

/** Memory tier of the unit, which sizes the decoder's queues. */
enum class DeviceMemoryProfile { LOW, NORMAL, HIGH }
