/*
 * Lists the brand badges that can be selected, pairing each stable settings key with a label
 * string and a raw icon resource, and turns a stored key back into a badge, falling back to a
 * default.
 */
package com.evvelin.xcertplay

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.evvelin.xcertplay.host.R

/** Car brand badges selectable in settings, each with a label and a bundled icon. */
enum class CarBrandBadge(
    val key: String,
    @param:StringRes val labelRes: Int,
    @param:RawRes val iconRawRes: Int,
) {
    /**
     * This entry is also what fromKey returns for any key it cannot match.
     */
    DEFAULT(
        key = "default",
        labelRes = R.string.settings_car_brand_default,
        iconRawRes = R.raw.ic_car_home,
    ),
    WANGCHAO(
        key = "wangchao",
        labelRes = R.string.settings_car_brand_wangchao,
        iconRawRes = R.raw.ic_car_wangchao,
    ),
    HAIYANG(
        key = "haiyang",
        labelRes = R.string.settings_car_brand_haiyang,
        iconRawRes = R.raw.ic_car_haiyang,
    ),
    FANGCHENGBAO(
        key = "fangchengbao",
        labelRes = R.string.settings_car_brand_fangchengbao,
        iconRawRes = R.raw.ic_car_fangchengbao,
    ),
    DENZA(
        key = "denza",
        labelRes = R.string.settings_car_brand_denza,
        iconRawRes = R.raw.ic_car_denza,
    ),
    YANGWANG(
        key = "yangwang",
        labelRes = R.string.settings_car_brand_yangwang,
        iconRawRes = R.raw.ic_car_yangwang,
    ),
    LINGHUI(
        key = "linghui",
        labelRes = R.string.settings_car_brand_linghui,
        iconRawRes = R.raw.ic_car_linghui,
    ),
    ;

    companion object {
        /**
         * Keys are compared exactly, case included, so a null key, an unknown key or a differently
         * cased one such as "Denza" yields DEFAULT instead of failing, and a stale stored value
         * still resolves.
         */
        fun fromKey(key: String?): CarBrandBadge =
            entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
