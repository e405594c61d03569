/*
 * Payload that compile serializes to JSON for the compiler program.
 */
package com.jalrivia.cse.sdk

internal data class InternalCompileParam(
        val code: String,
        val outputPath: String,
        val params: List<ExecParam>,
)
