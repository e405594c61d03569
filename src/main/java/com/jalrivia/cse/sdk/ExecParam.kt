/*
 * Describes one parameter by name and type; paramValue alone may be omitted.
 */
package com.jalrivia.cse.sdk

data class ExecParam(
    val paramName: String,
    val paramType: String,
    val paramValue: String = ""
)
