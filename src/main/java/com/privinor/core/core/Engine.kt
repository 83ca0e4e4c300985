package com.privinor.core.core

/** Which projection engine the link is driving. */
enum class Engine{ CARPLAY, ANDROID_AUTO }
