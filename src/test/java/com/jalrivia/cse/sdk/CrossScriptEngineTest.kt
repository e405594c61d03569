package com.jalrivia.cse.sdk

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** CrossScriptEngine, run against the engine stand-in that stubs/install.sh installs. */
class CrossScriptEngineTest {
    @TempDir
    lateinit var dir: Path

    private fun source(name: String, text: String) = dir.resolve(name).toFile().apply { writeText(text) }.absolutePath

    @Test
    fun initSdkFindsTheEngine() {
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed, true))
        try {
            CrossScriptEngine.initSDK()
        } finally {
            System.setOut(out)
        }
        assertTrue(printed.toString().contains("CrossScriptEngine: initialized."))
    }

    @Test
    fun runsScriptText() {
        val id = CrossScriptEngine.addScriptText("echo $((6*7))")
        assertTrue(File(scriptPath, "$id.code").exists())
        assertTrue(CrossScriptEngine.runScript(id))
        assertEquals("42", CrossScriptEngine.getOutputMessage(id).trim())

        val crash = CrossScriptEngine.addScriptText("kill -SEGV $$")
        assertFalse(CrossScriptEngine.runScript(crash))
        assertTrue(CrossScriptEngine.getErrorMessage(crash).contains("access violation", true))

        assertFalse(CrossScriptEngine.runScript("no-such-id"))
        assertEquals("", CrossScriptEngine.getOutputMessage("no-such-id"))
    }

    @Test
    fun compilesSourceFile() {
        val id = CrossScriptEngine.addScriptFile(source("demo.code", "echo demo"))
        assertEquals(Pair(true, scriptPath.absolutePath + File.separator + "demo"), CrossScriptEngine.compile(id))
        assertTrue(File(scriptPath, "demo").exists())

        val broken = CrossScriptEngine.addScriptFile(source("broken.code", "if then"))
        assertEquals(Pair(false, ""), CrossScriptEngine.compile(broken))
        assertTrue(CrossScriptEngine.getErrorMessage(broken).isNotBlank())
    }

    @Test
    fun runsPrecompiledScript() {
        val sourcePath = source("binary.code", "echo from binary")
        val (compiled, binary) = CrossScriptEngine.compile(CrossScriptEngine.addScriptFile(sourcePath))
        assertTrue(compiled)
        assertTrue(File(sourcePath).delete())

        val id = CrossScriptEngine.addScriptBinary(binary)
        assertTrue(CrossScriptEngine.runScript(id))
        assertEquals("from binary", CrossScriptEngine.getOutputMessage(id).trim())
    }

    @Test
    fun appliesIncludePathAndTimeout() {
        source("lib.sh", "greet() { echo \"hello $1\"; }")
        val id = CrossScriptEngine.addScriptText(". lib.sh\ngreet include")
        CrossScriptEngine.setIncludePath(id, dir.toString())
        assertTrue(CrossScriptEngine.runScript(id))
        assertEquals("hello include", CrossScriptEngine.getOutputMessage(id).trim())

        val slow = CrossScriptEngine.addScriptText("sleep 5; echo late")
        CrossScriptEngine.setExecuteTimeout(slow, 500)
        val started = System.nanoTime()
        CrossScriptEngine.runScript(slow)
        assertTrue(System.nanoTime() - started < 4_000_000_000L)
        assertFalse(CrossScriptEngine.getOutputMessage(slow).contains("late"))
    }

    @Test
    fun removesScript() {
        val id = CrossScriptEngine.addScriptText("echo removed")
        assertTrue(CrossScriptEngine.removeScript(id))
        assertFalse(CrossScriptEngine.removeScript(id))
        assertFalse(CrossScriptEngine.runScript(id))
    }
}
