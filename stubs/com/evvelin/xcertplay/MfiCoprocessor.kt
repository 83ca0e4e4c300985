// Stand-in for the MFi authentication coprocessor reached over I2C, a remote signer or a CH341
// USB bridge (no such chip on this machine): it is absent unless a run or test marks it present.
package com.evvelin.xcertplay

import com.evvelin.xcertplay.orchestration.MfiTarget
import java.io.IOException

object MfiCoprocessor {
    @Volatile var present: Boolean = false

    fun open(target: MfiTarget) {
        if (!present) throw IOException("MFi authentication chip not found over $target")
    }
}
