package com.jalrivia.cse.sdk

import java.io.File

/**
 * 内部使用
 */
val scriptPath = File("./scripts").apply {
    // 不存在就创建
    if(exists().not()) mkdirs()
}

/**
 * Shared registry keyed by the UUID that each add call returns.
 */
val scriptMap = mutableMapOf<String, CrossScriptExecutor>()
