/*
 * Orders CodeBar values by their bit, smallest first, using compareValues.
 */
package net.ralmevan.atomgrader.omr

internal class CodeBarBitComparator : Comparator<CodeBar> {
    override fun compare(o1: CodeBar, o2: CodeBar): Int = compareValues(o1.bit, o2.bit)
}
