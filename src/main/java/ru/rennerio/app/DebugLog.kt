/*
 * Appends timestamped lines to a debug log file, but only after init has enabled logging through a
 * flag file or environment variable.
 */
package ru.rennerio.app

import java.io.File

internal object DebugLog {
    var enabled: Boolean = false
    private var file: File? = null

    fun init(dir: File) {
        enabled = File(dir, "debug.log.flag").exists() ||
            System.getenv("RENNERIO_DEBUG") != null
        if (enabled) file = File(dir, "debug.log")
    }

    fun dbg(s: String) {
        if (!enabled) return
        try {
            // Each line starts with epoch seconds to three decimals; write errors are ignored.
            file?.appendText(String.format("%.3f  %s\n", System.currentTimeMillis() / 1000.0, s))
        } catch (_: Exception) {}
    }
}
