package com.privinor.app.update

import kotlin.text.MatchResult

/**
 * Semantic version major.minor.patch, as release tags ("v2.20.4") and version names ("2.20.4")
 * carry it. Version names may carry a "-" suffix, which is ignored; tags may not.
 */
data class AppVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<AppVersion> {
  /** Version code packed as major*10000 + minor*100 + patch (2.20.4 -> 22004). */
  val versionCode: Int
    get() = major * 10000 + minor * 100 + patch

  /**
   * The "-" suffix is never stored, so 2.21.0-debug compares equal to 2.21.0.
   */
  override fun compareTo(other: AppVersion): Int =
    compareValuesBy(this, other, AppVersion::major, AppVersion::minor, AppVersion::patch)

  override fun toString(): String = "$major.$minor.$patch"

  /** The canonical release tag for this version. */
  val tag: String
    get() = "v$this"

  companion object {
    /**
     * Minor and patch are capped at two digits so they fit versionCode's hundreds slots, e.g.
     * 1.5.12 -> 10512.
     */
    private val TAG = Regex("""[vV]?(\d{1,4})\.(\d{1,2})\.(\d{1,2})""")
    /**
     * Unlike TAG, this takes no v prefix but allows any "-" suffix.
     */
    private val NAME = Regex("""(\d{1,4})\.(\d{1,2})\.(\d{1,2})(?:-.*)?""")

    /** Parse a release tag ("v2.20.4"), or null when it isn't recognizable as a version. */
    fun parseTag(tag: String?): AppVersion? {
      val m = TAG.matchEntire(tag?.trim() ?: return null) ?: return null
      return toVersion(m)
    }

    /** Parse a version name ("2.20.4" / "2.21.0-debug"), or null. */
    fun parseVersionName(name: String?): AppVersion? {
      val m = NAME.matchEntire(name?.trim() ?: return null) ?: return null
      return toVersion(m)
    }

    /**
     * At most four digits per part, so toInt cannot overflow.
     */
    private fun toVersion(m: MatchResult): AppVersion? =
      runCatching {
          AppVersion(
            m.destructured.component1().toInt(),
            m.destructured.component2().toInt(),
            m.destructured.component3().toInt(),
          )
        }
        .getOrNull()
  }
}
