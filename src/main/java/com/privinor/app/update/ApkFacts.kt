package com.privinor.app.update

/** Package name, version code and signer fingerprints read from an APK. */
data class ApkFacts(val packageName: String, val versionCode: Long, val signerSha256: Set<String>)
