/*
 * Runs scripts through three outside parts: a compiler program, a runner program and a native
 * library loaded when the object starts. compile and testExecute turn their inputs into JSON with
 * Gson and pass it to a process. The JSON goes as a command argument, or on Windows as the path of
 * a temporary file under ./executes. The process output is then parsed back into a result object.
 * execute instead hands the JSON and a script id to the native function. environmentCheck checks
 * that the two programs and the library each report exactly VERSION.
 */
package com.jalrivia.cse.sdk

import com.google.gson.Gson
import com.jalrivia.kotlin.common.isMac
import com.jalrivia.kotlin.common.isWindows
import com.jalrivia.kotlin.common.runCommand
import com.jalrivia.kotlin.common.save
import java.io.File
import java.util.UUID
import org.slf4j.LoggerFactory

object ISCCrossScriptEngine {
    @JvmStatic
    val VERSION = 200

    val logger = LoggerFactory.getLogger(ISCCrossScriptEngine::class.java)

    /**
     * Path separator used to build the relative ./scripts and ./executes paths shared by compile
     * and testExecute.
     */
    private val SPL = if (isWindows()) "\\" else "/"

    internal val EXEC = if (isWindows()) {
        "C:\\Windows\\System32\\iscx.exe"
    } else if (isMac()) {
        "/usr/local/bin/iscx"
    } else {
        "/usr/bin/iscx"
    }

    internal val COMP_EXEC = if (isWindows()) {
        "C:\\Windows\\System32\\isccx.exe"
    } else if (isMac()) {
        "/usr/local/bin/isccx"
    } else {
        "/usr/bin/isccx"
    }

    @JvmStatic
    val TYPE_INT = "01"
    @JvmStatic
    val TYPE_INT64 = "02"
    @JvmStatic
    val TYPE_FLOAT = "03"
    @JvmStatic
    val TYPE_DOUBLE = "04"
    @JvmStatic
    val TYPE_BOOL = "05"
    @JvmStatic
    val TYPE_STRING = "06"

    /**
     * A failed library load is only printed, so the object still starts; later native calls then
     * throw, which execute turns into a 500 result and environmentCheck into a failed check.
     */
    init {
        try {
            System.loadLibrary("crossscript")
            println("load crossscript finished")
        } catch (e: Throwable) {
            println("load crossscript error: $e")
        }
    }

    /**
     * Native entry point behind the public execute overload, which treats a null return as code
     * 415.
     */
    private external fun execute(timeout: Long, codeId: String, params: String): String?
    private external fun version(): String

    /**
     * 环境检测接口
     *
     * @return Boolean 是否环境检测成功
     */
    @JvmStatic
    fun environmentCheck(): Boolean {
        // Every check runs even after one fails, so each problem gets logged; the result is true
        // only if both programs exist and all three versions equal VERSION.
        var ret = true
        if (!File(EXEC).exists()) {
            logger.error("$EXEC 未正确安装")
            ret = false
        } else {
            // The program is run with the argument version; trimmed output that is not a plain
            // integer counts as too old, and any other integer, e.g. 199, is logged as a mismatch.
            val execVersion = runCommand {
                commands.add(EXEC)
                commands.add("version")
            }.output.trim().toIntOrNull()
            if (execVersion == null) {
                logger.error("$EXEC 太旧，不支持版本检查")
                ret = false
            } else if (execVersion != VERSION) {
                logger.error("$EXEC 版本号为 $execVersion，与当前环境要求不符")
                ret = false
            }
        }

        if (!File(COMP_EXEC).exists()) {
            logger.error("$COMP_EXEC 未正确安装")
            ret = false
        } else {
            val compilerVersion = runCommand {
                commands.add(COMP_EXEC)
                commands.add("version")
            }.output.trim().toIntOrNull()
            if (compilerVersion == null) {
                logger.error("$COMP_EXEC 太旧，不支持版本检查")
                ret = false
            } else if (compilerVersion != VERSION) {
                logger.error("$COMP_EXEC 版本号为 $compilerVersion，与当前环境要求不符")
                ret = false
            }
        }

        // The native call is guarded because the library may not have loaded in init.
        val libraryVersion = try {
            version().toIntOrNull()
        } catch (t: Throwable) { null }

        if (libraryVersion == null) {
            logger.error("共享库太旧，不支持版本检查")
            ret = false
        } else if (libraryVersion != VERSION) {
            logger.error("共享库版本号为 $libraryVersion，与当前环境要求不符")
            ret = false
        }

        return ret
    }

    /**
     * 编译
     * @param code String 源代码
     * @param params List<ExecParam> 执行参数
     * @return CompileResult 编译结果
     */
    @JvmStatic
    fun compile(code: String, params: List<ExecParam>): CompileResult {
        // Compiled scripts are placed under ./scripts, the same folder where testExecute later
        // looks them up by codeId.
        val outputPath = ".${SPL}scripts${SPL}"
        val pjson = Gson().toJson(InternalCompileParam(code, outputPath, params))
        val result = if (isWindows()) {
            // 在 Windows 下参数写入文件，通过文件路径传给编译器
            val pathForWindows = ".${SPL}executes${SPL}${UUID.randomUUID()}"
            val file = File(pathForWindows)
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            pjson.save(file)

            // The temporary parameter file is deleted once the compiler process has returned.
            runCommand {
                commands.add(COMP_EXEC)
                commands.add(pathForWindows)
            }.also { file.delete() }
        } else {
            runCommand {
                commands.add(COMP_EXEC)
                commands.add(pjson)
            }
        }
        // The whole process output is parsed directly as CompileResult JSON.
        return Gson().fromJson(result.output, CompileResult::class.java)
    }

    /**
     * @param timeout Long 超时时间
     * @param codeId String 编译后的脚本标识
     * @param params List<ExecParam> 执行参数
     * @return ExecuteResult 执行结果
     */
    @JvmStatic
    fun execute(timeout: Long, codeId: String, params: List<ExecParam>): ExecuteResult {
        val pjson = Gson().toJson(InternalExecuteParam(params))
        return try {
            // A null from the native call becomes a 415 result, and any 415, from there or from
            // the parsed JSON, gets the message Access Violation; any thrown error becomes 500
            // with its message or unknown.
            val er = execute(timeout, codeId, pjson)
                ?.let { Gson().fromJson(it, ExecuteResult::class.java) }
                ?: ExecuteResult(415, "Access Violation", ExecOutput("", ""))
            if (er.code == 415) {
                er.message = "Access Violation"
            }
            er
        } catch (t: Throwable) {
            ExecuteResult(500, t.message ?: "unknown", ExecOutput("", ""))
        }
    }

    /**
     * @param timeout Long 超时时间
     * @param codeId String 编译后的脚本标识
     * @param params List<ExecParam> 执行参数
     * @return ExecuteResult 执行结果
     */
    @JvmStatic
    fun testExecute(timeout: Long, codeId: String, params: List<ExecParam>): ExecuteResult {
        // codeId is resolved under ./scripts and rejected with 400 if it resolves to the folder
        // itself or outside it, e.g. ../x, before the existence check.
        val path = ".${SPL}scripts${SPL}$codeId"
        val scriptsDir = File(".${SPL}scripts${SPL}").canonicalFile
        val scriptFile = File(path).canonicalFile
        if (scriptFile == scriptsDir || !scriptFile.toPath().startsWith(scriptsDir.toPath())) {
            return ExecuteResult(400, "文件不存在", ExecOutput("", ""))
        }
        if (!File(path).exists()) {
            return ExecuteResult(400, "文件不存在", ExecOutput("", ""))
        }

        // Unlike compile, the runner gets the script path, the timeout and a true flag instead of
        // a codeId.
        val pjson = Gson().toJson(ParamDTO(path,  timeout, true, params))
        val result = if (isWindows()) {
            // 在 Windows 下参数写入文件，通过文件路径传给执行器
            val pathForWindows = ".${SPL}executes${SPL}${UUID.randomUUID()}"
            val file = File(pathForWindows)
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            pjson.save(file)

            runCommand {
                commands.add(EXEC)
                commands.add(pathForWindows)
            }.also { file.delete() }
        } else {
            runCommand {
                commands.add(EXEC)
                commands.add(pjson)
            }
        }
        // The runner's output is parsed directly as ExecuteResult JSON.
        return Gson().fromJson(result.output, ExecuteResult::class.java)
    }
}
