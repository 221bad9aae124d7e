/*
 * Renders one exam form's answer sheet as a single PDF page or an SVG document, laid out by JSON
 * specs read from the sheet-spec asset folder. The constructor reads index.json, picks a variant
 * and a size entry, and derives the drawing-unit size, the physical size in millimetres and the
 * parameters used to resolve spec file names. draw walks the frame ops, then the classroom ops,
 * then the question grid, issuing calls on the Drawing interface. PdfDrawing turns those calls
 * into Android Canvas calls, and SvgDrawing turns them into XmlSerializer elements. write must be
 * called after construction; it validates the size and form before any output.
 */
package net.ralmevan.atomgrader

import android.content.res.AssetManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.Xml
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.OutputStream
import kotlin.math.roundToInt
import net.ralmevan.atomgrader.omr.Exam
import net.ralmevan.atomgrader.omr.SideSheetCode
import org.xmlpull.v1.XmlSerializer

/**
 * form is a zero-based model index; it selects the side-code bits and which "form" bubble is
 * prefilled, and write requires it to be below exam.modelCount.
 */
class PrintableSheet(
    private val assets: AssetManager,
    private val exam: Exam,
    private val form: Int
) {
    private val mapper = jacksonObjectMapper()
    /**
     * Read eagerly, so a missing or malformed index.json makes the constructor throw.
     */
    private val index = read("index.json")
    /**
     * With student numbers enabled the index itself is the variant; otherwise its nameVariant
     * object supplies the sizes and file-name templates.
     */
    private val variant =
        if (exam.studentNumberEnabled) index else index.path("nameVariant")
    /**
     * path never returns null, so a missing size becomes a missing node whose numbers read as 0.0,
     * which the require in write rejects.
     */
    private val size =
        variant.path("sizes").path(exam.backupCodePlacement.name).path(exam.questionCount.toString())
    /**
     * width and height are spec drawing units shared by every op and the SVG viewBox, while the Mm
     * pair give the physical page size.
     */
    private val width = size.path("width").asDouble()
    private val height = size.path("height").asDouble()
    private val widthMm = size.path("widthMm").asDouble()
    private val heightMm = size.path("heightMm").asDouble()
    /**
     * Values substituted into {name} placeholders by openMap; width is taken as the size entry's
     * text form.
     */
    private val parameters =
        mapOf(
            "alphabet" to exam.alphabet.name,
            "gradeCount" to exam.schoolStage.gradeCount.toString(),
            "backupCodePlacement" to exam.backupCodePlacement.name,
            "frameKey" to size.path("frameKey").asText(),
            "choices" to exam.choicesPerQuestion.toString(),
            "questionCount" to exam.questionCount.toString(),
            "width" to size.path("width").asText()
        )
    /**
     * Computed at construction; codeBar ops index it by their "bit" field.
     */
    private val bits = SideSheetCode.bits(exam.identity(), form)
    /**
     * Lazy, so the font asset is loaded only when PdfDrawing first draws text.
     */
    private val naskh by lazy {
        Typeface.createFromAsset(assets, "fonts/atom_naskh.ttf")
    }

    fun write(output: OutputStream, format: SheetFormat) {
        // Guards against a size entry missing from the spec, whose numbers read as zero.
        require(width > 0.0 && height > 0.0 && widthMm > 0.0 && heightMm > 0.0)
        require(form in 0 until exam.modelCount)

        when (format) {
            SheetFormat.Pdf -> {
                writePdf(output)
            }

            SheetFormat.Svg -> writeSvg(output)
        }
    }

    /**
     * Each call opens a fresh asset stream, parses it into a tree and closes it through use.
     */
    private fun read(path: String): JsonNode = assets.open("sheet-spec/$path").use(mapper::readTree)

    /**
     * Resolves the variant's template for key; for a template "grid_{questionCount}.json" and 40
     * questions it reads grid_40.json. getValue throws for a placeholder that parameters lacks.
     */
    private fun openMap(key: String): JsonNode {
        val name = variant.path(key).asText()

        return read(Regex("\\{(\\w+)\\}").replace(name) { parameters.getValue(it.groupValues[1]) })
    }

    /**
     * Classroom and grade indices are zero-based in the spec but compared with one-based exam
     * values, so index 2 matches classroom 3. A missing index reads as -1 and never matches a
     * form.
     */
    private fun isFilled(op: JsonNode) =
        when (op.path("role").asText()) {
            "classroom" -> op.path("index").asInt(-1) + 1 == exam.defaultPrefilledClassroom
            "form" -> op.path("index").asInt(-1) == form
            "grade" -> op.path("index").asInt(-1) + 1 == exam.gradeLevel
            else -> false
        }

    /**
     * Later calls paint over earlier ones: page background first, then frame ops, classroom ops
     * and finally the question grid.
     */
    private fun draw(target: Drawing) {
        val frame = openMap("frameFile")
        val classrooms = frame.path("classroomVariants").path(exam.defaultVisibleClassroomCount.toString())
        // The op list for the visible classroom count must exist as an array, or drawing stops
        // before any output.
        require(classrooms.isArray)

        // Gray 1 fills the whole page white before anything else.
        target.rect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 1f)

        // Classroom ops are appended after the frame ops, so they draw on top of them.
        for (op in frame.path("ops").toList() + classrooms.toList()) {
            val gray = op.value("gray")

            // Each kind maps to one primitive; a codeBar draws its thickRect when its bit is set
            // and its rect otherwise, and an unknown kind throws IllegalStateException.
            when (op.path("kind").asText()) {
                "strokeRoundedRect" ->
                    target.rect(
                        op.rect("rect"),
                        gray,
                        op.path("lineWidth").floatValue(),
                        op.path("radius").floatValue()
                    )

                "fillRect" -> target.rect(op.rect("rect"), gray)
                "codeBar" -> target.rect(op.rect(if (bits[op.path("bit").asInt()]) "thickRect" else "rect"), gray)
                "bubble" ->
                    target.bubble(
                        op.path("center").path("x").floatValue(),
                        op.path("center").path("y").floatValue(),
                        op.path("radius").floatValue(),
                        op.path("lineWidth").floatValue(),
                        isFilled(op)
                    )

                "line" ->
                    target.line(op.path("from"), op.path("to"), gray, op.path("lineWidth").floatValue())

                "text" -> {
                    val title = op.path("slot").asText() == "title"
                    val metrics = index.path("titleSizing")
                    val max = metrics.value("max")
                    // Counts code points, so a surrogate pair counts as one character; titles up
                    // to charsBeforeShrink give zero.
                    val extra = (exam.title.codePointCount(0, exam.title.length) - metrics.path("charsBeforeShrink").asInt()).coerceAtLeast(0)
                    // Example: max 20, charsBeforeShrink 30, shrinkPerChar 0.25 and a
                    // 38-code-point title give extra 8 and size 18, never below min.
                    val size =
                        if (title) {
                            (max - extra * metrics.value("shrinkPerChar")).coerceAtLeast(metrics.value("min"))
                        } else {
                            op.path("size").floatValue()
                        }

                    // grayIfFilled replaces gray only when the op is prefilled and has that key.
                    target.text(
                        if (title) exam.title else op.path("text").asText(),
                        op.rect("rect"),
                        size,
                        if (isFilled(op) && op.has("grayIfFilled")) op.value("grayIfFilled") else gray,
                        op.path("align").asText(),
                        op.path("font").asText() == "naskh",
                        op.path("bold").asBoolean()
                    )
                }

                else -> error("Unsupported drawing operation")
            }
        }

        val grid = openMap("gridFile")
        val questions = grid.path("questions")
        // One entry per question, each a flat array [x, y, c0x, c0y, c1x, c1y, ...].
        require(questions.size() == exam.questionCount)
        val labels = exam.alphabet.labels

        for ((number, question) in questions.withIndex()) {
            val x = question.path(0).floatValue()
            val y = question.path(1).floatValue()
            // The question number is right-aligned in black in a box 34 units wide ending at x and
            // 20 units tall around y.
            target.text(
                (number + 1).toString(),
                RectF(x - 34, y - 10f, x, y + 10f),
                14f,
                0f,
                "right",
                false,
                false
            )

            // Choice k reads positions 2+2k and 3+2k, so choice 1 uses 4 and 5; labels needs at
            // least choicesPerQuestion entries.
            for (choice in 0 until exam.choicesPerQuestion) {
                val centerX = question.path(2 + choice * 2).floatValue()
                val centerY = question.path(3 + choice * 2).floatValue()

                target.bubble(
                    centerX,
                    centerY,
                    grid.value("bubbleRadius"),
                    grid.value("bubbleLineWidth"),
                    false
                )
                // Gray 0.72 becomes level 184; the naskh font is used only when the alphabet is
                // named arabic.
                target.text(
                    labels[choice],
                    RectF(centerX - 12f, centerY - 7.88f, centerX + 12f, centerY + 8.62f),
                    11f,
                    0.72f,
                    "center",
                    exam.alphabet.name == "arabic",
                    false
                )
            }
        }
    }

    /**
     * Example: a 210 mm width becomes 595.28 points, rounded to 595.
     */
    private fun writePdf(output: OutputStream) {
        val document = PdfDocument()
        // PostScript points per millimetre
        val widthPoints = (widthMm * 2.834645669291339).roundToInt()
        val heightPoints = (heightMm * 2.834645669291339).roundToInt()

        try {
            // Single page numbered 1, sized in whole points.
            val page = document.startPage(PdfDocument.PageInfo.Builder(widthPoints, heightPoints, 1).create())

            try {
                // Uses the unrounded width and one factor for both axes, so spec units map
                // straight to points without distortion.
                val scale = (widthMm * 2.834645669291339 / width).toFloat()
                page.canvas.scale(scale, scale)
                draw(PdfDrawing(page.canvas))
            } finally {
                // The page is finished even if draw throws, and writeTo runs only after it is
                // finished; close always runs.
                document.finishPage(page)
            }

            document.writeTo(output)
        } finally {
            document.close()
        }
    }

    /**
     * The physical size is given in mm while the viewBox stays in spec units, so viewers scale the
     * drawing to the page.
     */
    private fun writeSvg(output: OutputStream) {
        val xml = Xml.newSerializer()

        xml.setOutput(output, "UTF-8")
        xml.startDocument("UTF-8", true)
        xml.startTag(null, "svg")
            .attribute(null, "xmlns", "http://www.w3.org/2000/svg")
            .attribute(null, "width", "${widthMm}mm")
            .attribute(null, "height", "${heightMm}mm")
            .attribute(null, "viewBox", "0 0 $width $height")
        draw(SvgDrawing(xml))
        xml.endTag(null, "svg")
        xml.endDocument()
    }

    /**
     * Coordinates are spec units; gray runs from 0 for black to 1 for white.
     */
    private interface Drawing {
        fun rect(
            rect: RectF,
            gray: Float,
            lineWidth: Float = 0f,
            radius: Float = 0f
        )

        fun line(
            from: JsonNode,
            to: JsonNode,
            gray: Float,
            lineWidth: Float
        )

        fun bubble(
            x: Float,
            y: Float,
            radius: Float,
            lineWidth: Float,
            filled: Boolean
        )

        fun text(
            text: String,
            rect: RectF,
            size: Float,
            gray: Float,
            align: String,
            useNaskh: Boolean,
            emphasized: Boolean
        )
    }

    /**
     * Inner so it can reach the outer class's lazy naskh font.
     */
    private inner class PdfDrawing(
        private val canvas: Canvas
    ) : Drawing {
        /**
         * One Paint is shared and mutated, so every primitive sets its colour and style before
         * drawing.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * A positive lineWidth means stroke; zero, the default, means fill.
         */
        private fun color(
            gray: Float,
            lineWidth: Float = 0f
        ) {
            val value = gray.grayLevel()
            paint.color = Color.rgb(value, value, value)
            paint.strokeWidth = lineWidth
            paint.style = if (lineWidth > 0f) Paint.Style.STROKE else Paint.Style.FILL
        }

        override fun rect(
            rect: RectF,
            gray: Float,
            lineWidth: Float,
            radius: Float
        ) {
            color(gray, lineWidth)
            // A radius of 0 draws square corners, so fillRect and codeBar ops get plain
            // rectangles.
            canvas.drawRoundRect(rect, radius, radius, paint)
        }

        override fun line(
            from: JsonNode,
            to: JsonNode,
            gray: Float,
            lineWidth: Float
        ) {
            color(gray, lineWidth)
            canvas.drawLine(from.value("x"), from.value("y"), to.value("x"), to.value("y"), paint)
        }

        override fun bubble(
            x: Float,
            y: Float,
            radius: Float,
            lineWidth: Float,
            filled: Boolean
        ) {
            // Painted twice: a black or white fill first, then a black outline of lineWidth over
            // it.
            color(if (filled) 0f else 1f)
            canvas.drawCircle(x, y, radius, paint)
            color(0f, lineWidth)
            canvas.drawCircle(x, y, radius, paint)
        }

        override fun text(
            text: String,
            rect: RectF,
            size: Float,
            gray: Float,
            align: String,
            useNaskh: Boolean,
            emphasized: Boolean
        ) {
            // Empty text, a rect narrower than one unit or a non-positive size draws nothing.
            if (text.isEmpty() || rect.width() < 1f || size <= 0f) {
                return
            }

            val value = gray.grayLevel()
            val font = if (useNaskh) naskh else Typeface.DEFAULT
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

            textPaint.color = Color.rgb(value, value, value)
            textPaint.textSize = size
            // Derives the bold or normal style from the chosen base typeface.
            textPaint.typeface = Typeface.create(font, if (emphasized) Typeface.BOLD else Typeface.NORMAL)

            // ALIGN_OPPOSITE means the right edge here because the layout direction is forced to
            // LTR below.
            val alignment =
                when (align) {
                    "center" -> Layout.Alignment.ALIGN_CENTER
                    "right" -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_NORMAL
                }

            // The line box width is the rect's width rounded; text that does not fit is cut to one
            // line with an ellipsis at the end.
            val layout =
                StaticLayout.Builder.obtain(text, 0, text.length, textPaint, rect.width().roundToInt())
                    .setMaxLines(1)
                    .setAlignment(alignment)
                    .setTextDirection(TextDirectionHeuristics.LTR)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setIncludePad(false)
                    .build()

            canvas.save()
            // Places the layout's top half its height above the rect's centre, centring it
            // vertically; save and restore keep the translation from leaking to later calls.
            canvas.translate(rect.left, rect.centerY() - layout.height / 2f)
            layout.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Each call writes exactly one element; the caller opens and closes the svg root.
     */
    private class SvgDrawing(
        private val xml: XmlSerializer
    ) : Drawing {
        /**
         * Attribute values are written with toString, so floats appear as, for example, 12.0.
         */
        private fun tag(
            name: String,
            attributes: Array<Pair<String, Any>>,
            text: String? = null
        ) {
            xml.startTag(null, name)
            attributes.forEach { (key, value) -> xml.attribute(null, key, value.toString()) }
            text?.let(xml::text)
            xml.endTag(null, name)
        }

        private fun color(gray: Float): String {
            val value = gray.grayLevel()

            return "rgb($value,$value,$value)"
        }

        /**
         * Same rule as PdfDrawing: a positive lineWidth strokes with no fill, otherwise fills with
         * no stroke.
         */
        override fun rect(
            rect: RectF,
            gray: Float,
            lineWidth: Float,
            radius: Float
        ) = tag(
            "rect",
            arrayOf(
                "x" to rect.left,
                "y" to rect.top,
                "width" to rect.width(),
                "height" to rect.height(),
                "rx" to radius,
                "fill" to if (lineWidth > 0f) "none" else color(gray),
                "stroke" to if (lineWidth > 0f) color(gray) else "none",
                "stroke-width" to lineWidth
            )
        )

        override fun line(
            from: JsonNode,
            to: JsonNode,
            gray: Float,
            lineWidth: Float
        ) = tag(
            "line",
            arrayOf(
                "x1" to from.value("x"),
                "y1" to from.value("y"),
                "x2" to to.value("x"),
                "y2" to to.value("y"),
                "stroke" to color(gray),
                "stroke-width" to lineWidth
            )
        )

        /**
         * The outline is always black, and the fill is black when prefilled and white otherwise.
         */
        override fun bubble(
            x: Float,
            y: Float,
            radius: Float,
            lineWidth: Float,
            filled: Boolean
        ) = tag(
            "circle",
            arrayOf(
                "cx" to x,
                "cy" to y,
                "r" to radius,
                "stroke" to "black",
                "stroke-width" to lineWidth,
                "fill" to if (filled) "black" else "white"
            )
        )

        override fun text(
            text: String,
            rect: RectF,
            size: Float,
            gray: Float,
            align: String,
            useNaskh: Boolean,
            emphasized: Boolean
        ) {
            // The anchor x follows the alignment, and dominant-baseline central centres the text
            // on the rect's middle line.
            val (x, anchor) =
                when (align) {
                    "center" -> rect.centerX() to "middle"
                    "right" -> rect.right to "end"
                    else -> rect.left to "start"
                }

            tag(
                "text",
                arrayOf(
                    "x" to x,
                    "y" to rect.centerY(),
                    "dominant-baseline" to "central",
                    "text-anchor" to anchor,
                    "font-size" to size,
                    "fill" to color(gray),
                    "font-family" to if (useNaskh) "Noto Naskh Arabic, sans-serif" else "sans-serif",
                    "font-weight" to if (emphasized) "bold" else "normal"
                ),
                text
            )
        }
    }

    companion object {
        /**
         * Maps 0..1 to a 0..255 channel, so 0.72 gives 184; values outside that range are clamped.
         */
        private fun Float.grayLevel() = (this * 255f).roundToInt().coerceIn(0, 255)

        /**
         * A missing field reads as 0f.
         */
        private fun JsonNode.value(name: String): Float = path(name).floatValue()

        /**
         * Converts a spec box of x, y, w and h into left, top, right and bottom edges.
         */
        private fun JsonNode.rect(name: String): RectF {
            val value = path(name)
            val x = value.value("x")
            val y = value.value("y")

            return RectF(
                x,
                y,
                x + value.value("w"),
                y + value.value("h")
            )
        }
    }
}
