/*
 * Acts as a single static entry point for a script toolchain: it picks OS-specific paths for the
 * run tool ISC and the compile tool ISCC, checks that they exist, and registers scripts as
 * CrossScriptExecutor instances in the shared scriptMap under a generated id. Every other call
 * looks the id up there and delegates, so an unknown id is ignored or answered with false, an
 * empty string or Pair(false, ""). nativePluginPath is read each time a command is built, so set
 * it before compiling or running.
 */
package com.jalrivia.cse.sdk

import com.jalrivia.kotlin.common.isMac
import com.jalrivia.kotlin.common.isWindows
import java.io.File
import java.io.FileNotFoundException

object CrossScriptEngine {
    val ISC = if (isWindows()) "C:\\Windows\\System32\\isc.exe" else if (isMac()) "/usr/local/bin/isc" else "/usr/bin/isc"
    val ISCC = if (isWindows()) "C:\\Windows\\System32\\iscc.exe" else if (isMac()) "/usr/local/bin/iscc" else "/usr/bin/iscc"
    @JvmStatic
    var nativePluginPath = "."

    /**
     * Checks ISC before ISCC and throws FileNotFoundException naming the first missing one;
     * nothing else is set up here.
     */
    @JvmStatic
    @Throws(Throwable::class)
    fun initSDK() {
        //检测核心文件是否存在
        if (File(ISC).exists().not()) {
            throw FileNotFoundException("$ISC not found.")
        }

        if (File(ISCC).exists().not()) {
            throw FileNotFoundException("$ISCC not found.")
        }

        println("CrossScriptEngine: initialized.")
    }

    @JvmStatic
    fun addScriptFile(filePath: String): String {
        return CrossScriptExecutor.executorFile(filePath)
    }

    @JvmStatic
    fun addScriptText(text: String): String {
        return CrossScriptExecutor.executorText(text)
    }

    @JvmStatic
    fun addScriptBinary(filePath: String): String {
        return CrossScriptExecutor.executorBinary(filePath)
    }

    @JvmStatic
    fun setIncludePath(id: String, path: String) {
        scriptMap[id]?.also {
            it.includePath = path
        }
    }

    @JvmStatic
    fun setExecuteTimeout(id: String, timeout: Long = 5000) {
        scriptMap[id]?.also {
            it.executeTimeout = timeout
        }
    }

    @JvmStatic
    fun removeScript(id: String): Boolean {
        scriptMap.remove(id)?.also {
            return true
        }
        return false
    }

    @JvmStatic
    fun runScript(id: String): Boolean {
        scriptMap[id]?.also {
            return it.run()
        } ?: run {
            return false
        }
    }

    @JvmStatic
    fun getOutputMessage(id: String): String {
        scriptMap[id]?.also {
            return it.outputMessage
        } ?: run {
            return ""
        }
    }

    @JvmStatic
    fun getErrorMessage(id: String): String {
        scriptMap[id]?.also {
            return it.errorMessage
        } ?: run {
            return ""
        }
    }

    @JvmStatic
    fun compile(id: String): Pair<Boolean, String> {
        scriptMap[id]?.also {
            return it.compile()
        } ?: run {
            return Pair(false, "")
        }
    }
}
