/*
 * Defines the three subject names and a list holding all of them.
 */
package com.eldevan.guardmobile

/** 学科的共享定义。 */
object Subjects {
    const val CHINESE = "语文"
    const val MATH = "数学"
    const val ENGLISH = "英语"

    val ALL = listOf(CHINESE, MATH, ENGLISH)
}
