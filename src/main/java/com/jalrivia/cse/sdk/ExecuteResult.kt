/*
 * Bundles a code, a message and an ExecOutput; only message is reassignable.
 */
package com.jalrivia.cse.sdk

data class ExecuteResult(
    val code: Int,
    var message: String,
    val data: ExecOutput,

    )
