package com.evvelin.xcertplay.iap2.message

/** 一条车道的导航状态——由 iAP2 车道导航数据解析而来。 */
data class LaneGuidanceLane(
    val index: Int,                     /* 车道序号 */
    val status: Int,                    /* 2=推荐车道 */
    val angle: Int,                     /* 带符号的方向角 */
    val highlightAngle: Int?,           /* 高亮角度，缺省时为 null */
) {
    /** 推荐走的车道（status == 2）。 */
    val recommended: Boolean get() = status == 2
}
