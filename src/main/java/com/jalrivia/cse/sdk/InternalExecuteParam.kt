/*
 * Wrapper that execute serializes to JSON for the native call.
 */
package com.jalrivia.cse.sdk

internal data class InternalExecuteParam(
        val data: List<ExecParam>,
)
