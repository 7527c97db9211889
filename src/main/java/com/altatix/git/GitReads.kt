package com.altatix.git

import java.time.Duration

/** Settings shared by the reads of a repository. */
object GitReads {
    /** How long a read of the working tree stays current. */
    val STATUS_AGE: Duration = Duration.ofSeconds(2)
}
