/*
 * Turns a lane guidance payload into a list of LaneGuidanceLane values. parse decodes the outer
 * parameter list, then decodes each lane group's payload as its own nested list. It reads the
 * fields through the big-endian helpers u16, u8 and s16. Missing index, status and angle fall back
 * to 0, while a missing highlight angle stays null.
 */
package com.evvelin.xcertplay.iap2.message

import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList

/**
 * Parser for the lane guidance parameter list — 车道级导航数据。
 *
 * 每个 LaneInformation group（0x02）描述一条车道：
 *
 *     Group RG[0x02]=LaneInformation      ← 每条车道一个 group
 *       U16[0x00]=Index                   车道序号
 *       U8 [0x01]=Status                  2=推荐车道
 *       S16[0x02]=Angle                   车道的方向
 *       S16[0x03]=AngleHighlight          高亮角度（可选）
 *
 * 无法解析的外层或车道 group 会被忽略；结果按 Index 排序。
 */
object Iap2LaneGuidance {

    /** iAP2 LaneInformation group ID。 */
    private const val LANE_INFORMATION = 0x02

    private const val FIELD_INDEX = 0x00
    private const val FIELD_STATUS = 0x01
    private const val FIELD_ANGLE = 0x02
    private const val FIELD_ANGLE_HIGHLIGHT = 0x03

    fun parse(payload: ByteArray): List<LaneGuidanceLane> {
        // If the outer parse throws, the result is an empty list and the exception is not passed
        // on.
        val outer = runCatching { Iap2ParameterList.parse(payload) }.getOrNull() ?: return emptyList()
        return outer.all(LANE_INFORMATION).mapNotNull { laneParam ->
            val fields = runCatching { Iap2ParameterList.parse(laneParam.payload) }.getOrNull()
                ?: return@mapNotNull null
            LaneGuidanceLane(
                index = fields.first(FIELD_INDEX)?.let(::u16) ?: 0,
                status = fields.first(FIELD_STATUS)?.let(::u8) ?: 0,
                angle = fields.first(FIELD_ANGLE)?.let(::s16) ?: 0,
                highlightAngle = fields.first(FIELD_ANGLE_HIGHLIGHT)?.let(::s16),
            )
        }.sortedBy { it.index }
    }

    /**
     * Reads the first two bytes big-endian, so 0x01 0x2C gives 300; a payload shorter than two
     * bytes gives 0.
     */
    private fun u16(p: Iap2Parameter): Int = if (p.payload.size >= 2)
        ((p.payload[0].toInt() and 0xFF) shl 8) or (p.payload[1].toInt() and 0xFF)
    else 0

    /**
     * An empty payload gives 0, and the mask keeps the result in 0..255.
     */
    private fun u8(p: Iap2Parameter): Int = (p.payload.firstOrNull()?.toInt() ?: 0) and 0xFF

    private fun s16(p: Iap2Parameter): Int {
        val u = u16(p)
        // Applies two's complement, so 0xFFD3 (65491) becomes 65491 - 65536 = -45.
        return if (u and 0x8000 != 0) u - 0x10000 else u
    }
}
