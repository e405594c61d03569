/*
 * Holds an integer code, a message and a codeId string, all read-only.
 */
package com.jalrivia.cse.sdk

data class CompileResult(
    val code: Int,
    val message: String,
    val codeId: String,
)
