/*
 * Tells Windows and Mac apart by os.name's case-insensitive prefix.
 */
package com.jalrivia.kotlin.common

private val osName = System.getProperty("os.name").orEmpty()

fun isWindows(): Boolean = osName.startsWith("Windows", true)

fun isMac(): Boolean = osName.startsWith("Mac", true)
