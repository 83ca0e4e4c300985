package com.privinor.core.core

/** Ordered stages of a live link attempt: waiting → connecting → connected. */
enum class LinkStage{ IDLE, WAITING, CONNECTING, CONNECTED, FAILED }
