/*
 * Marks whether a script still needs compiling before it runs.
 */
package com.jalrivia.cse.sdk

/**
 * 用于脚本编译的标识，编译和执行是分开的，这里是为了确保再次执行时能知道是否需要先编译
 */
enum class ScriptMode {
    File,
    Binary
}
