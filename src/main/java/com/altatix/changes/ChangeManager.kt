/*
 * Declares the suspending operations for comparing a base against a head: whole reviews, single
 * cases, file diffs and prose descriptions with code links.
 */
package com.altatix.changes

import com.altatix.client.response.ReviewCaseResponse
import com.altatix.client.response.ReviewDiffResponse
import com.altatix.client.response.ReviewResponse

interface ChangeManager {
  /**
   * Only review and cases accept a null base or head; every other operation needs both.
   */
  suspend fun review(base: String?, head: String?): ReviewResponse

  suspend fun cases(base: String?, head: String?): ReviewResponse

  suspend fun peek(base: String, head: String): ReviewResponse

  suspend fun case(base: String, head: String, id: String): ReviewCaseResponse?

  suspend fun diff(base: String, head: String, path: String, basePath: String?): ReviewDiffResponse

  suspend fun describe(base: String, head: String, caseId: String?, page: Int = 1): CaseText?

  suspend fun describeLines(
    base: String,
    head: String,
    file: String,
    side: String,
    startLine: Int,
    endLine: Int,
  ): CaseText?
}
