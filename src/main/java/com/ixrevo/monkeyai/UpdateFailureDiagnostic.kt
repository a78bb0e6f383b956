/*
 * Pairs a compact failure code with a fuller log text.
 */
package com.ixrevo.monkeyai

data class UpdateFailureDiagnostic(val code: String, val log: String)
