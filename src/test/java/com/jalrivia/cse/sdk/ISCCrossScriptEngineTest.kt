package com.jalrivia.cse.sdk

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

/** ISCCrossScriptEngine, run against the stand-ins for isccx, iscx and libcrossscript from stubs/install.sh. */
class ISCCrossScriptEngineTest {
    private val types = listOf(
        ExecParam("a", ISCCrossScriptEngine.TYPE_INT),
        ExecParam("b", ISCCrossScriptEngine.TYPE_INT),
    )
    private val values = listOf(
        ExecParam("a", ISCCrossScriptEngine.TYPE_INT, "2"),
        ExecParam("b", ISCCrossScriptEngine.TYPE_INT, "3"),
    )

    private fun compileSum() = ISCCrossScriptEngine.compile("echo $((a + b))", types).also {
        assertEquals(200, it.code)
    }.codeId

    @Test
    fun environmentCheckPasses() {
        assertTrue(ISCCrossScriptEngine.environmentCheck())
    }

    @Test
    fun compilesCode() {
        val codeId = compileSum()
        assertTrue(File(scriptPath, codeId).exists())

        val broken = ISCCrossScriptEngine.compile("if then", types)
        assertNotEquals(200, broken.code)
        assertTrue(broken.message.isNotBlank())
    }

    @Test
    fun executesThroughNativeLibrary() {
        val result = ISCCrossScriptEngine.execute(5000, compileSum(), values)
        assertEquals(200, result.code)
        assertEquals("5", result.data.output.trim())

        val crash = ISCCrossScriptEngine.compile("kill -SEGV $$", emptyList()).codeId
        val crashed = ISCCrossScriptEngine.execute(5000, crash, emptyList())
        assertEquals(415, crashed.code)
        assertEquals("Access Violation", crashed.message)
    }

    @Test
    fun testExecutesThroughIscx() {
        val result = ISCCrossScriptEngine.testExecute(5000, compileSum(), values)
        assertEquals(200, result.code)
        assertEquals("5", result.data.output.trim())

        assertEquals(400, ISCCrossScriptEngine.testExecute(5000, "../x", values).code)
        assertEquals(400, ISCCrossScriptEngine.testExecute(5000, "never-compiled", values).code)
    }
}
