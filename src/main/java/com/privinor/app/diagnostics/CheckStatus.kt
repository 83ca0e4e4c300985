/*
 * Four outcome levels stored in each CheckResult's status field.
 */
package com.privinor.app.diagnostics

enum class CheckStatus { PASS, WARN, FAIL, INFO }
