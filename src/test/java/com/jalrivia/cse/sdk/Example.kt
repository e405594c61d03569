/*
 * Runs one shell snippet through CrossScriptEngine, then compiles and executes a typed one through
 * ISCCrossScriptEngine, printing each result.
 */
package com.jalrivia.cse.sdk

/** The README's example: one script through each engine, on the installed engine. */
fun main() {
    CrossScriptEngine.initSDK()
    val id = CrossScriptEngine.addScriptText("echo \"6 * 7 = $((6 * 7))\"")
    CrossScriptEngine.runScript(id)
    print("CrossScriptEngine output: " + CrossScriptEngine.getOutputMessage(id))

    println("ISCCrossScriptEngine environment: " + ISCCrossScriptEngine.environmentCheck())
    val types = listOf(ExecParam("a", ISCCrossScriptEngine.TYPE_INT), ExecParam("b", ISCCrossScriptEngine.TYPE_INT))
    // Parameters here carry only names and types; the values 20 and 22 come at execute, so the
    // script should print a + b = 42.
    val compiled = ISCCrossScriptEngine.compile("echo \"a + b = $((a + b))\"", types)
    println("compiled: $compiled")
    val values = listOf(ExecParam("a", ISCCrossScriptEngine.TYPE_INT, "20"), ExecParam("b", ISCCrossScriptEngine.TYPE_INT, "22"))
    println("executed: " + ISCCrossScriptEngine.execute(5000, compiled.codeId, values))
}
