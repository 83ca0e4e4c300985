package com.privinor.app.update

import java.io.File

/** Reads an APK's package/version/signers. */
interface ApkInspector {
  /** Parse [file], or null when it isn't a readable APK archive. */
  fun inspect(file: File): ApkFacts?
}
