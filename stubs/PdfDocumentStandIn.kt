// Stand-in for android.graphics.pdf.PdfDocument under Robolectric (its native PDF writer is missing there): each page's
// Canvas draws into a Bitmap (needs NATIVE graphics), and writeTo writes a PDF holding each page as one JPEG image.
package net.ralmevan.atomgrader.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    @RealObject private lateinit var real: PdfDocument
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        // Each page is drawn into a bitmap at twice its point size, and writeTo stores that bitmap
        // as a JPEG at quality 90. The written PDF therefore holds pixels, not the vector drawing
        // that the framework's PdfDocument records.
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
        current = page to bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val (_, bitmap) = checkNotNull(current?.takeIf { it.first === page }) { "invalid page" }
        pages += page.info to bitmap
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun put(text: String) = pdf.write(text.toByteArray(Charsets.ISO_8859_1))
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            put("${offsets.size} 0 obj\n$body\n")
            if (stream != null) { put("stream\n"); pdf.write(stream); put("\nendstream\n") }
            put("endobj\n")
        }
        put("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>")
        for ((i, page) in pages.withIndex()) {
            val (info, bitmap) = page
            val (w, h) = info.pageWidth to info.pageHeight
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val draw = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${5 + i * 3} 0 R >> >> " +
                "/Contents ${4 + i * 3} 0 R >>")
            obj("<< /Length ${draw.size} >>", draw)
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        put("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    @Implementation
    fun close() {
        closed = true
        ReflectionHelpers.getField<dalvik.system.CloseGuard>(real, "mCloseGuard").close()
    }

    private companion object {
        const val SCALE = 2
    }
}
