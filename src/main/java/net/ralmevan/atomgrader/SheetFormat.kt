/*
 * Lists the export formats, each pairing a MIME type, a file extension and a label string
 * resource.
 */
package net.ralmevan.atomgrader

import androidx.annotation.StringRes

/** Answer-sheet export formats. */
enum class SheetFormat(val mime: String, val extension: String, @StringRes val label: Int) {
    Pdf("application/pdf", "pdf", R.string.atom_export_pdf),
    Svg("image/svg+xml", "svg", R.string.atom_export_svg),
}
