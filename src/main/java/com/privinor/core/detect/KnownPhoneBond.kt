package com.privinor.core.detect

import com.privinor.core.core.PhoneKind

/** 已配对设备与已记住手机类型的对照结果 */
data class KnownPhoneBond(
    val kind: PhoneKind?,
    val bondedToAndroid: Boolean?,
)
