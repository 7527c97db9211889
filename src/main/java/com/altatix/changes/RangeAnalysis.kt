package com.altatix.changes

import com.altatix.client.response.FileChange

/**
 * The result of analysing a diff range.
 */
class RangeAnalysis(
  val changes: List<Change>,
  val other: List<FileChange>,
  val quietFiles: List<FileChange>,
  val notes: List<String>,
  val tests: Map<String, String>,
)
