package com.privinor.core.core

/** The physical transport carrying the link. */
enum class Transport{ USB, WIRELESS }
