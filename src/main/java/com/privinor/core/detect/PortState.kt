package com.privinor.core.detect

/** The result of checking a single port. */
enum class PortState { OPEN, CLOSED, TIMEOUT, ERROR, NOT_CHECKED }
