package com.evtavan.openheadunit.aap.protocol.messages

import com.evtavan.openheadunit.aap.AapMessage

/** Video focus notification to the phone: [gain] focus, [unrequested] when the phone did not ask. */
class VideoFocusEvent(gain: Boolean, unrequested: Boolean) : AapMessage(
    CHANNEL_VIDEO, TYPE_VIDEO_FOCUS, byteArrayOf(if (gain) 1 else 0, if (unrequested) 1 else 0)
)
