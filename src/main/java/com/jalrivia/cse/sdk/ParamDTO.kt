package com.jalrivia.cse.sdk

/**
 * param of call binary
 * @param binaryPath path of binary file
 * @param timeout timeout
 * @param isTest test flag
 * @param params list of execute parameter
 */
internal data class ParamDTO(val binaryPath: String,
                             val timeout: Long = 0,
                             val isTest: Boolean = false,
                             val params: List<ExecParam>)
