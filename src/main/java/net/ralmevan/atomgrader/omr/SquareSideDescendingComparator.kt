/*
 * Orders Square values by side, largest first, by swapping the compareValues arguments.
 */
package net.ralmevan.atomgrader.omr

internal class SquareSideDescendingComparator : Comparator<Square> {
    override fun compare(o1: Square, o2: Square): Int = compareValues(o2.side, o1.side)
}
