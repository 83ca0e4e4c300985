/*
 * Lists the three sources that a LogLine can be tagged with.
 */
package com.privinor.app.diagnostics

enum class LogSource { CARPLAY, ANDROID_AUTO, CARLINK }
