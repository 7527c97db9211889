package com.altatix.git

import java.nio.file.attribute.FileTime

/**
 * A working-tree file's [size] and [modified] time; two equal stamps mean the
 * file did not change in between.
 */
data class GitFileStamp(
    val size: Long,
    val modified: FileTime,
)
