/*
 * Resolves the JSON "path" argument against cwd and returns the AndroidTools description of that
 * entry, always with OK status.
 */
package ru.rennerio.app

import java.io.File
import org.json.JSONObject

internal fun fileInfoOf(cwd: File, obj: JSONObject): Pair<String, ToolStatus> {
    return Pair(
        AndroidTools.fileInfo(AgentService.resolvePath(cwd, AgentService.stringArg(obj, "path"))),
        ToolStatus.OK,
    )
}
