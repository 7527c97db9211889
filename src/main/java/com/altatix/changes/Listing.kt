package com.altatix.changes

import com.altatix.client.response.FileChange

/** The files that were read, with their listed changes sorted by path and the line totals. */
class Listing(val reads: List<FileRead>) {
  /**
   * Sorted by path; the totals below do not depend on order.
   */
  val files: List<FileChange> = reads.map { it.listed }.sortedBy { it.path }

  val added: Int = reads.sumOf { it.listed.added }

  val removed: Int = reads.sumOf { it.listed.removed }
}
