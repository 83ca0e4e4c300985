/*
 * Orders Repeated entries by ascending lastMillis, so the smallest value comes first.
 */
package com.privinor.app.diagnostics

internal val GITHUB_ISSUE_REPORT_LOG_EXCERPT_REPEATED_COLLAPSED: Comparator<
    GitHubIssueReport.Repeated,
> = compareBy<GitHubIssueReport.Repeated> { it.lastMillis }
