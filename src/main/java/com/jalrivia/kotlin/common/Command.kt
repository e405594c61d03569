package com.jalrivia.kotlin.common

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * What [runCommand] runs: the program and its arguments, the directory to run in (null: the
 * current one) and a time limit in milliseconds (null: wait until the command ends).
 */
class Command {
    val commands = mutableListOf<String>()
    var workDir: String? = null
    var timeout: Long? = null
}

/**
 * @param output all that the command printed, stdout and stderr together, as UTF-8
 */
class CommandResult(val output: String)

/**
 * Runs the command that [block] describes. When the timeout passes, the command and every process
 * it started are killed, and what they printed until then is returned.
 */
fun runCommand(block: Command.() -> Unit): CommandResult {
    val command = Command().apply(block)
    val process = ProcessBuilder(command.commands)
        .redirectErrorStream(true)
        .apply { command.workDir?.let { directory(File(it)) } }
        .start()

    val buffer = ByteArrayOutputStream()
    val reader = Thread {
        val bytes = ByteArray(8192)
        process.inputStream.use { input ->
            while (true) {
                val n = input.read(bytes)
                if (n < 0) break
                synchronized(buffer) { buffer.write(bytes, 0, n) }
            }
        }
    }.apply {
        isDaemon = true
        start()
    }

    val timeout = command.timeout
    if (timeout == null) {
        process.waitFor()
    } else if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
        val children = process.descendants().toList()
        process.destroyForcibly()
        children.forEach { it.destroyForcibly() }
        process.waitFor()
    }
    // A child that outlived the command may still hold the pipe open: read what is there, but do
    // not wait for it to close.
    reader.join(PIPE_DRAIN_MILLIS)
    return CommandResult(synchronized(buffer) { buffer.toString(Charsets.UTF_8) })
}

private const val PIPE_DRAIN_MILLIS = 1000L
