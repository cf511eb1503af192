/*
 * Scan request preset to action "scan", version "1.2", printed as JSON.
 */
package cn.rallatra.helper.gateway.action

import cn.rallatra.helper.util.GsonUtil

open class ScanAction : Action {
  constructor() : super("scan", "1.2")

    override fun toString(): String {
        return GsonUtil.toJson(this)
    }
}
