/*
 * Sorts strings longest first; strings of equal length compare as equal.
 */
package com.privinor.app.diagnostics

internal val GITHUB_ISSUE_REPORT_CLEAN: Comparator<String> =
    compareByDescending<String> { it.length }
