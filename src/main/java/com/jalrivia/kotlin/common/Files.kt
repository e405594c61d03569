/*
 * Writes a string to a file, replacing its contents, as UTF-8.
 */
package com.jalrivia.kotlin.common

import java.io.File

fun String.save(file: File) = file.writeText(this)
