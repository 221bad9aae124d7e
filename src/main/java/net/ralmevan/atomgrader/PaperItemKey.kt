/*
 * Turns an index into a key computed from that index and its item.
 */
package net.ralmevan.atomgrader

private class PaperItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key(index, items[index])
}
