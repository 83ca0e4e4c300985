package com.evvelin.xcertplay.orchestration

/** Where the MFi authentication comes from: local credential files or an authentication chip. */
enum class MfiTarget { LOCAL, I2C, REMOTE, CH341 }
