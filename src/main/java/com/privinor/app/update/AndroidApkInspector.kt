package com.privinor.app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File

/** Reads an APK's package/version/signers via the platform [PackageManager]. */
class AndroidApkInspector(context: Context) : ApkInspector {
  // Resolved from the application context.
  private val pm: PackageManager = context.applicationContext.packageManager

  override fun inspect(file: File): ApkFacts? {
    // Signing-certificate reads exist from API 28 (P); older devices take only the legacy
    // signatures path.
    val raw = archiveInfo(pm, file.absolutePath, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    // A null PackageInfo, meaning an archive the platform cannot parse, becomes a null result.
    return raw?.let { it.facts() }
  }

  companion object {
    /** SHA-256 signer fingerprint of *this* installed build — the anchor a remote APK must match. */
    fun ownSigners(context: Context): Set<String> =
      runCatching {
            val pm = context.packageManager
            val raw =
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
              } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
              }
            // Any failure, such as a package lookup error, yields an empty set instead of
            // throwing.
            raw.facts().signerSha256
          }
          .getOrDefault(emptySet())

    // Prefers signing-certificate info when [modern]; falls back to the legacy signatures when
    // that read yields no signingInfo.
    private fun archiveInfo(
      pm: PackageManager,
      path: String,
      modern: Boolean,
    ): PackageInfo? {
      if (modern) {
        // An archive parsed without signingInfo falls through to the legacy read below.
        pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
          ?.takeIf { it.signingInfo != null }
          ?.let { return it }
      }
      @Suppress("DEPRECATION")
      return pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)
    }

    private fun PackageInfo.facts(): ApkFacts {
      val versionCode: Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          longVersionCode // API 28+.
        } else {
          @Suppress("DEPRECATION") versionCode.toLong()
        }
      val sigs: Array<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && signingInfo != null) {
          val info = signingInfo!!
          // With several current signers, each one contributes its own fingerprint to the set.
          if (info.hasMultipleSigners()) {
            info.apkContentsSigners // one anchor per signer.
          } else {
            // One signer: pin the last entry of its certificate history, or nothing when there is none.
            info.signingCertificateHistory
              ?.lastOrNull()
              ?.let { arrayOf(it) }
              ?: emptyArray()
          }
        } else {
          @Suppress("DEPRECATION") signatures ?: emptyArray()
        }
      // A missing package name becomes an empty string, and toSet drops duplicate fingerprints.
      return ApkFacts(
        packageName = packageName ?: "",
        versionCode = versionCode,
        signerSha256 = sigs.map { JavaSha256.sha256Hex(it.toByteArray()) }.toSet(),
      )
    }
  }
}
