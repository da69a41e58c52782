/*
 * Holds one quiz item, where answer is an index into options.
 */
package com.eldevan.guardmobile

data class Question(
    val grade: Int,
    val term: String,
    val subject: String,
    val text: String,
    val options: List<String>,
    val answer: Int,
    val explain: String = ""
)
