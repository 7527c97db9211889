package com.altatix.changes

import com.altatix.client.response.FileChange
import com.altatix.git.GitChange
import com.altatix.git.GitFileStamp
import com.altatix.git.LineEdit
import com.altatix.sourceparser.Language

/**
 * One changed file, resolved into everything the rules read.
 *
 * The structured [listed] entry is kept whole. Its members are derived once and cached, so pairing
 * the two sides happens once no matter how many rules look at it.
 */
class FileRead(
  val file: GitChange,
  val baseText: String?,
  val headText: String?,
  val edits: List<LineEdit>,
  val listed: FileChange,
  val language: Language?,
  val stamp: GitFileStamp? = null,
) {
  /** `null` when the file could not be parsed into two sides. */
  val sides: Pair<Side?, Side?>? by lazy { ChangeAnalysis.parse(this) }

  /**
   * The source changes this file contributes, and the finding it produced on the way.
   *
   * Without parsed sides, or when no changes come back, this is an empty list with no finding.
   */
  val changed: Pair<List<Change>, FileChange?> by lazy {
    // Reading this forces [sides] first. Both are lazy, so a null parse result is cached as well
    // and the parse never reruns for this instance. A copy made by [at] starts with fresh caches.
    sides?.let { ChangeAnalysis.fileChanges(this, it) } ?: Pair(emptyList(), null)
  }

  /** A copy of this read with another stamp. */
  fun at(stamp: GitFileStamp?): FileRead =
    FileRead(file, baseText, headText, edits, listed, language, stamp = stamp)
}
