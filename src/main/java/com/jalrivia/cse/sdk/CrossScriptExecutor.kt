/*
 * Each executor holds one script, either as a source path in File mode or as a compiled path in
 * Binary mode, plus its include path, timeout and last messages. compile runs ISCC into the
 * scripts directory and, on success, records the binary path and switches to Binary, so later run
 * and compile calls skip compiling. run then starts ISC on that binary and stores its output in
 * outputMessage or errorMessage. The companion factories store new executors in the top-level
 * scriptMap under a random UUID, which is returned to the caller.
 */
package com.jalrivia.cse.sdk

import com.jalrivia.kotlin.common.runCommand
import java.io.File
import java.util.UUID

class CrossScriptExecutor {
    var codeFilePath = ""
    var binaryPath = ""
    var mode: ScriptMode = ScriptMode.File
    var includePath = "."
    var errorMessage = ""
    var outputMessage = ""
    var executeTimeout = 5000L

    fun run(): Boolean {
        val execFile = if (mode == ScriptMode.File) {
            // Only the success flag is used; a failed compile leaves its output in errorMessage,
            // and run returns false.
            val (ok) = compile()
            if(ok) binaryPath else ""
        } else {
            binaryPath
        }

        if (execFile == "") return false

        val ret = runCommand {
            timeout = executeTimeout
            workDir = File("./").absolutePath

            commands.add(CrossScriptEngine.ISC)
            commands.add("-p")
            commands.add(CrossScriptEngine.nativePluginPath)
            commands.add("-i")
            commands.add(includePath)
            commands.add("-f")
            commands.add(execFile)
        }

        // Success is judged only by the output text: any output without "access violation", in any
        // letter case, counts as success.
        return if (ret.output.contains("access violation", true)) {
            errorMessage = ret.output
            false
        } else {
            outputMessage = ret.output
            true
        }
    }

    fun compile(): Pair<Boolean, String> {
        if (mode == ScriptMode.File) {
            // 编译脚本源文件到脚本目录
            val ret = runCommand {
                workDir = scriptPath.absolutePath
                commands.add(CrossScriptEngine.ISCC)
                commands.add("-p")
                commands.add(CrossScriptEngine.nativePluginPath)
                commands.add("-i")
                commands.add(includePath)
                commands.add("-f")
                commands.add(codeFilePath)
                commands.add("-o")
                commands.add(scriptPath.absolutePath)
            }

            return if (ret.output.contains("COMPILE SUCC", true)) {
                // With / as separator, codeFilePath /src/hello.cs gives binaryPath <scripts
                // dir>/hello, the file name minus its last extension.
                val cutPath = codeFilePath.substringAfterLast(File.separator)
                binaryPath = scriptPath.absolutePath + File.separator + cutPath.substringBeforeLast(".")
                mode = ScriptMode.Binary
                Pair(true, binaryPath)
            } else {
                errorMessage = ret.output
                Pair(false, "")
            }
        } else {
            return Pair(true, binaryPath)
        }
    }

    companion object {
        fun executorText(code: String): String {
            val id = UUID.randomUUID().toString()
            // Text scripts are saved as <id>.code in the scripts directory, so their compiled
            // binary is named after the id.
            val fCode = File(scriptPath, "$id.code").apply {
                writeText(code)
            }
            scriptMap[id] = CrossScriptExecutor().apply {
                codeFilePath = fCode.absolutePath
                mode = ScriptMode.File
            }
            return id
        }

        fun executorFile(filePath: String): String {
            val id = UUID.randomUUID().toString()
            scriptMap[id] = CrossScriptExecutor().apply {
                codeFilePath = filePath
                mode = ScriptMode.File
            }
            return id
        }

        fun executorBinary(filePath: String): String {
            val id = UUID.randomUUID().toString()
            scriptMap[id] = CrossScriptExecutor().apply {
                binaryPath = filePath
                mode = ScriptMode.Binary
            }
            return id
        }

    }
}

/**
 * 内部使用
 */
val scriptPath = File("./scripts").apply {
    // 不存在就创建
    if(exists().not()) mkdirs()
}

/**
 * Entries stay until removeScript deletes them.
 */
val scriptMap = mutableMapOf<String, CrossScriptExecutor>()
