package com.altatix.changes

import com.altatix.client.response.CodeLocation

/** The delivered prose with exact code links. */
class CaseText(
  val title: String,
  val text: String,
  val locations: List<CodeLocation>,
)
