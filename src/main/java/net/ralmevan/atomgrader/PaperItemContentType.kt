/*
 * Supplies a content-type lookup by index that returns null for every item.
 */
package net.ralmevan.atomgrader

private class PaperItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
