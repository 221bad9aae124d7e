/*
 * Builds a modal dialog where the teacher copies a generated prompt, pastes one or more replies
 * into text fields, reviews them through SmartPaste, resolves cells by hand and finally hands a
 * textual answer key to the caller. show assembles the views and wires the buttons; reviewPaste
 * runs the comparison and fills the shared cells map; draw renders that map as tappable rows and
 * redraws after each manual pick; checkAndApply validates the map and emits the key. The cells
 * map, created once per dialog, is the state these steps share.
 */
package net.ralmevan.atomgrader

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import net.ralmevan.atomgrader.omr.SmartPaste

/**
 * Smart paste: the teacher pastes one or more AI chat replies, the replies are compared cell
 * by cell, disagreements are left for the teacher to resolve, and the answer-key grid is
 * built from the result.
 */
object SmartPasteDialog {

    /**
     * The questions, choices and forms parameters size the prompt, the review and the completeness
     * check; onApply receives the finished key and runs only after every cell holds a value.
     */
    fun show(
        context: Context,
        questions: Int,
        choices: Int,
        forms: Int,
        onApply: (String) -> Unit,
    ) {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 12, 24, 12)
            // The container follows the device's layout direction, while each reply field is
            // forced left-to-right in addReply.
            layoutDirection = context.resources.configuration.layoutDirection
        }
        val replies = mutableListOf<EditText>()
        val inputsColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val resultColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Keyed by form letter in insertion order, so the drawn rows and the emitted key keep the
        // form order SmartPaste returned; reviewPaste refills it, and draw and checkAndApply read
        // it.
        val cells = linkedMapOf<String, MutableList<SmartPaste.Cell>>()

        layout.addView(TextView(context).apply { text = context.getString(R.string.ui_ea9bd52d89ee) })
        layout.addView(Button(context).apply {
            text = context.getString(R.string.ui_bb22d07a4fcd)
            setOnClickListener {
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("ATOM prompt", SmartPaste.prompt(questions, choices, forms))
                )
                Toast.makeText(context, context.getString(R.string.ui_c25e35367794), Toast.LENGTH_SHORT).show()
            }
        })
        layout.addView(inputsColumn)
        // One reply field exists from the start; the next button appends more, each also
        // registered in replies so reviewPaste reads them all.
        addReply(context, replies, inputsColumn)
        layout.addView(Button(context).apply {
            text = context.getString(R.string.ui_24d470e631a0)
            setOnClickListener { addReply(context, replies, inputsColumn) }
        })
        layout.addView(Button(context).apply {
            text = context.getString(R.string.ui_faf3b614ff56)
            setOnClickListener {
                reviewPaste(forms, replies, choices, cells, resultColumn, context, questions)
            }
        })
        layout.addView(resultColumn)

        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.ui_9194a9ddbf5c))
            .setView(ScrollView(context).apply { addView(layout) })
            .setNegativeButton(context.getString(R.string.ui_b3e40da58305), null)
            .setPositiveButton(context.getString(R.string.ui_6e72dcda1148), null)
            .create()
        // The positive button's listener is replaced after the dialog shows, so tapping it no
        // longer dismisses automatically; the dialog stays open when checkAndApply rejects an
        // incomplete key.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                checkAndApply(cells, forms, context, questions, onApply, dialog)
            }
        }
        dialog.show()
    }

    private fun addReply(context: Context, inputs: MutableList<EditText>, column: LinearLayout) {
        val field = EditText(context).apply {
            hint = context.getString(R.string.ui_5f0b1b418e21)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        inputs += field
        column.addView(field)
    }

    private fun reviewPaste(
        forms: Int,
        inputs: List<EditText>,
        choices: Int,
        cells: LinkedHashMap<String, MutableList<SmartPaste.Cell>>,
        column: LinearLayout,
        context: Context,
        questions: Int,
    ) {
        // Form letters come from position, so forms = 2 yields {A=questions, B=questions}, each
        // form expecting the same question count.
        val formCounts = (0 until forms).associate { "ABCD"[it].toString() to questions }
        val result = SmartPaste.review(inputs.map { it.text.toString() }, formCounts, choices)
        cells.clear()
        // Rows are copied into mutable lists so a manual pick in draw can replace a single cell.
        cells.putAll(result.cells.mapValues { it.value.toMutableList() })
        column.removeAllViews()
        if (result.errors.isNotEmpty()) {
            column.addView(TextView(context).apply {
                text = result.errors.joinToString("\n")
                setTextColor(0xFFFF0000.toInt())
            })
        }
        draw(column, result, cells, context, choices)
    }

    private fun draw(
        column: LinearLayout,
        result: SmartPaste.Result,
        cells: LinkedHashMap<String, MutableList<SmartPaste.Cell>>,
        context: Context,
        choices: Int,
    ) {
        // Keep the error line at the top; rebuild only the cell rows.
        while (column.childCount > if (result.errors.isNotEmpty()) 1 else 0) {
            // The loop's bound is 1 with errors and 0 without, so only the error line ever
            // survives a redraw.
            column.removeViewAt(column.childCount - 1)
        }
        for ((form, row) in cells) {
            column.addView(TextView(context).apply {
                text = context.getString(R.string.form_named, form)
                textSize = 18f
            })
            row.forEachIndexed { index, cell ->
                column.addView(Button(context).apply {
                    // A value of 2 shows as C; a null value shows a dash and gets the first
                    // background color below.
                    val letter = cell.value?.let { "ABCDE"[it].toString() } ?: "—"
                    val label = when (cell.status) {
                        "agreed" -> R.string.paste_agreed
                        "missing" -> R.string.paste_missing
                        else -> R.string.paste_review
                    }
                    text = "${index + 1}: $letter  ·  " + context.getString(label)
                    setBackgroundColor(
                        when {
                            cell.value == null -> 0xFFFFCCCC.toInt()
                            cell.status == "agreed" -> 0xFFD2EFCF.toInt()
                            else -> 0xFFFFE69A.toInt()
                        }
                    )
                    setOnClickListener {
                        // Votes read like 1: B · 2: C?, the reply number counted from one and a
                        // question mark marking a vote flagged unsure.
                        val votes = cell.votes.joinToString(" · ") {
                            "${it.reply + 1}: ${"ABCDE"[it.value]}${if (it.unsure) "?" else ""}"
                        }
                        AlertDialog.Builder(context)
                            .setTitle("${index + 1}  $votes")
                            .setItems((0 until choices).map { "ABCDE"[it].toString() }.toTypedArray()) { _, pick ->
                                // Manual resolution is the human's arbitration — reported as agreed.
                                row[index] = SmartPaste.Cell(pick, "agreed", cell.votes)
                                draw(column, result, cells, context, choices)
                            }
                            .show()
                    }
                })
            }
        }
    }

    private fun checkAndApply(
        cells: LinkedHashMap<String, MutableList<SmartPaste.Cell>>,
        forms: Int,
        context: Context,
        questions: Int,
        onApply: (String) -> Unit,
        dialog: AlertDialog,
    ) {
        // Complete means one row per form, each row exactly questions long, and no cell without a
        // value; a review that returned fewer forms fails here.
        val complete = cells.size == forms && cells.values.all { row ->
            row.size == questions && row.all { it.value != null }
        }
        if (!complete) {
            Toast.makeText(context, context.getString(R.string.ui_d6287f70f50b), Toast.LENGTH_LONG).show()
            return
        }
        // Cells still marked for review count as disputed, but cells resolved by hand count as
        // agreed.
        val disputed = cells.values.flatten().any { it.status != "agreed" }
        // The key puts one form per line and space-separated letters per question, so two forms of
        // three questions give A C B then D A A on the next line.
        val apply = {
            val key = cells.values.joinToString("\n") { row ->
                row.joinToString(" ") { "ABCDE"[it.value!!].toString() }
            }
            onApply(key)
            dialog.dismiss()
        }
        if (disputed) {
            AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.ui_00e9c18a02fa))
                .setNegativeButton(context.getString(R.string.ui_b3e40da58305), null)
                .setPositiveButton(context.getString(R.string.ui_c053a9e09268)) { _, _ -> apply() }
                .show()
        } else apply()
    }
}
