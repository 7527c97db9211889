package com.altatix.changes

import com.altatix.client.response.DiffFunction

/** Orders diff functions by where they begin in the file */
internal val diffStartComparator =
    compareBy<DiffFunction> { it.headStart ?: it.baseStart }
