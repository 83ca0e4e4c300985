package com.privinor.core.detect

import com.privinor.core.core.PhoneKind

/** 已配对的手机及其类型、连接状态。 */
data class PairedPhone(
    val address: String,
    val name: String,
    val kind: PhoneKind,
    val connected: Boolean,
)
