@file:JvmName("CmdParamKt")

package cn.rallatra.helper.common

/**
 * Values for CmdParam.type.
 */
const val TYPE_TRANSFER = 1
const val TYPE_DONGLE = 2
