package com.altatix.changes

import com.altatix.client.response.FileChange
import com.altatix.client.response.ReviewReason

/**
 * One reviewable unit: its changes and files, the reasons it was raised, and a weight so a
 * client can sort it.
 */
class Case(
  val id: String,
  val kind: String,
  val title: String,
  val reasons: List<ReviewReason>,
  val changes: List<Change>,
  val files: List<FileChange>,
  val weight: Int,
  val fingerprint: String,
)
