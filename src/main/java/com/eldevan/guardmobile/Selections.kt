/*
 * Converts grade-range picker positions to short codes and back, and filters questions by code.
 * Positions 0 and 1 are "all" and nursery. From position 2 on, each grade takes two consecutive
 * slots, first then second term, coded as "g<grade>s<term>".
 */
package com.eldevan.guardmobile

/** 出题范围的共享定义，保证 index ↔ code 双向一致。 */
object Selections {
    const val ALL = "all"
    const val NURSERY = "nursery"

    private val GRADE_CN = listOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级")

    val labels: List<String> = buildList {
        add("全部")
        add("幼儿园")
        GRADE_CN.forEach { g ->
            add(g + "上册")
            add(g + "下册")
        }
    }

    fun codeAt(position: Int): String = when {
        position <= 0 -> ALL
        position == 1 -> NURSERY
        else -> {
            // Position 5 gives i=3, so grade 3/2+1=2 and odd i gives term 2: "g2s2".
            val i = position - 2
            "g" + (i / 2 + 1) + "s" + (if (i % 2 == 0) "1" else "2")
        }
    }

    fun positionOf(code: String): Int = when (code) {
        ALL -> 0
        NURSERY -> 1
        else -> {
            // A missing or non-digit grade character defaults to 1; "g3s1" gives 2+4+0=6.
            val g = code.getOrNull(1)?.digitToIntOrNull() ?: 1
            val s = code.getOrNull(3)?.toString() ?: "1"
            2 + (g - 1) * 2 + (if (s == "2") 1 else 0)
        }
    }

    /** 以题目的年级(grade)和学期(term)字段判定是否属于所选范围；幼儿园对应 grade=0。 */
    fun matches(q: Question, code: String): Boolean {
        if (code == ALL) return true
        if (code == NURSERY) return q.grade == 0
        val g = code.getOrNull(1)?.digitToIntOrNull() ?: 0
        val s = if (code.getOrNull(3) == '2') "下" else "上"
        return q.grade == g && q.term == s
    }

    fun labelOf(code: String): String {
        val i = positionOf(code)
        // Falls back to the "全部" label for positions outside the list.
        return if (i in labels.indices) labels[i] else "全部"
    }
}
