package com.privinor.app.diagnostics

/** Orders block indices by the first value of the block they point to. */
internal fun gitHubIssueReportWhatHappenedTimes(blocks: ArrayList<Pair<Int, *>>): Comparator<Int> =
    compareBy<Int> { blocks[it].first }
