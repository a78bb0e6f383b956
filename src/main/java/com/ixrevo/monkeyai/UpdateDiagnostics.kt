/*
 * Condenses an update failure into a short code and a longer log line that starts with that code.
 * The stage is limited to five known names, the cause chain to four exceptions, and each cause to
 * its first five stack frames.
 */
package com.ixrevo.monkeyai

object UpdateDiagnostics {
    fun failure(stage: String, status: Int?, error: Throwable): UpdateFailureDiagnostic {
        // Any other stage, such as "download", is reported as unknown.
        val allowedStage = if (stage in setOf("prepare", "tls", "connect", "body", "bridge")) {
            stage
        } else {
            "unknown"
        }
        val causes = generateSequence(error) { it.cause }.take(4).toList()
        val statusCode = status ?: "-"
        val causeClasses = causes.joinToString(">") { it.javaClass.simpleName }
        // For example, tls with no status and an IOException wrapping an SSLException gives
        // stage=tls;http=-;cause=IOException>SSLException.
        val code = "stage=$allowedStage;http=$statusCode;cause=$causeClasses"
        val log =
            causes.joinToString(" | ") { cause ->
                val frames =
                    cause.stackTrace
                        .take(5)
                        .joinToString(" <- ") {
                            "${it.className}.${it.methodName}:${it.lineNumber}"
                        }
                "${cause.javaClass.name}[$frames]"
            }
        return UpdateFailureDiagnostic(code, "$code $log")
    }
}
