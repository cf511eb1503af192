/*
 * HEAD_SIZE counts the characters of the string "55AA", so it is 4.
 */
package cn.rallatra.helper.common

class Consts {

    companion object {
        val HEAD = "55AA"
        val HEAD_SIZE = HEAD.length
    }
}
