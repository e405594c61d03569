/*
 * Pairs an output string with an error string; neither has a default.
 */
package com.jalrivia.cse.sdk

data class ExecOutput(
    val output: String,
    val error: String
)
