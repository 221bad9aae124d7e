#!/usr/bin/env python3
# Writes assets/sheet-spec/ (index.json, frames/, grids/): the answer-sheet geometry PrintableSheet and
# SheetSpecLoader read. Unit: A4 points, 595 x 842 = 210 x 297 mm, origin top-left, y down.
import json, math, os, sys

W, H, ANCHOR, MARGIN = 595, 842, 24, 20
PLACEMENTS = ["none", "oppositeVertical", "bottomHorizontal"]
LABELS = {
    "english": {"name": "Name", "form": "Form", "grade": "Grade", "classroom": "Class",
                "tens": "Number (tens)", "ones": "Number (ones)", "letters": "ABCD"},
    "arabic": {"name": "الاسم", "form": "النموذج", "grade": "الصف", "classroom": "الفصل",
               "tens": "رقم الطالب (عشرات)", "ones": "رقم الطالب (آحاد)", "letters": "أبجد"},
}
ROW_Y = {"form": 146, "grade": 168, "classroom": 190, "tens": 212, "ones": 234}
BUBBLE_X0, BUBBLE_PITCH, BUBBLE_R = 168, 22, 8
GRID_X0, GRID_X1, GRID_Y0, ROW_PITCH, CHOICE_PITCH, GRID_R, MAX_ROWS = 52, 543, 266, 21, 18, 7, 25


def rect(x, y, w, h):
    return {"x": x, "y": y, "w": w, "h": h}


def text(r, value, size, font, align="left", gray=0, bold=False, **extra):
    return dict(kind="text", rect=r, text=value, size=size, gray=gray, align=align, font=font, bold=bold, **extra)


def bubble_row(role, key, labels, font, first_index=0):
    """A row of header bubbles, each with its label drawn over it (white once the bubble is filled)."""
    y, ops = ROW_Y[key], []
    for i, label in enumerate(labels):
        x = BUBBLE_X0 + i * BUBBLE_PITCH
        ops.append({"kind": "bubble", "role": role, "index": first_index + i, "center": {"x": x, "y": y},
                    "radius": BUBBLE_R, "lineWidth": 1})
        ops.append(text(rect(x - 8, y - 6, 16, 12), label, 8, font, "center", 0.55,
                        role=role, index=first_index + i, grayIfFilled=1))
    return ops


def code_bars(side):
    """The 28 bars of the side code, bit 0 first; a set bit prints the thick rect."""
    ops = []
    for bit in range(28):
        if side == "bottom":
            x, y = 70 + 17 * bit, H - MARGIN - ANCHOR / 2
            thin, thick, orientation = rect(x - 2, y - 8, 4, 16), rect(x - 5, y - 8, 10, 16), "horizontal"
        else:
            x, y = MARGIN + ANCHOR / 2 if side == "left" else W - MARGIN - ANCHOR / 2, 75 + 25 * bit
            thin, thick, orientation = rect(x - 7, y - 2, 14, 4), rect(x - 7, y - 5, 14, 10), "vertical"
        ops.append({"kind": "codeBar", "bit": bit, "orientation": orientation, "rect": thin, "thickRect": thick,
                    "gray": 0})
    return ops


def frame(alphabet, grades, placement, numbers):
    words, font = LABELS[alphabet], "naskh" if alphabet == "arabic" else "sans"
    far = W - MARGIN - ANCHOR
    ops = [{"kind": "fillRect", "rect": rect(x, y, ANCHOR, ANCHOR), "gray": 0}
           for x, y in [(MARGIN, MARGIN), (far, MARGIN), (far, H - MARGIN - ANCHOR), (MARGIN, H - MARGIN - ANCHOR)]]
    ops += [
        {"kind": "strokeRoundedRect", "rect": rect(56, 50, 483, 32), "radius": 6, "lineWidth": 1.2, "gray": 0},
        {"kind": "strokeRoundedRect", "rect": rect(56, 88, 483, 40), "radius": 6, "lineWidth": 1.2, "gray": 0},
        text(rect(64, 50, 467, 32), "", 18, font, "center", bold=True, slot="title"),
        text(rect(62, 90, 200, 12), words["name"], 8, font, gray=0.4),
        {"kind": "line", "from": {"x": 56, "y": 254}, "to": {"x": 539, "y": 254}, "gray": 0.6, "lineWidth": 0.8},
    ]
    rows = ["form", "grade", "classroom"] + (["tens", "ones"] if numbers else [])
    ops += [text(rect(56, ROW_Y[key] - 7, 100, 14), words[key], 9, font) for key in rows]
    ops += bubble_row("form", "form", words["letters"], font)
    ops += bubble_row("grade", "grade", [str(g + 1) for g in range(grades)], font)
    if numbers:
        ops += bubble_row("student", "tens", [str(d) for d in range(10)], font)
        ops += bubble_row("student", "ones", [str(d) for d in range(10)], font, 10)
    ops += code_bars("left")
    if placement == "oppositeVertical":
        ops += code_bars("right")
    elif placement == "bottomHorizontal":
        ops += code_bars("bottom")
    classrooms = {str(n): bubble_row("classroom", "classroom", [str(c + 1) for c in range(n)], font)
                  for n in range(1, 11)}
    return {"ops": ops, "classroomVariants": classrooms}


def grid(choices, count):
    """Column-major rows of at most 25 questions; each column block is centered in its share of the width."""
    columns = math.ceil(count / MAX_ROWS)
    rows = math.ceil(count / columns)
    slot = (GRID_X1 - GRID_X0) / columns
    block = 24 + 12 + (choices - 1) * CHOICE_PITCH + GRID_R
    questions = []
    for q in range(count):
        number_x = round(GRID_X0 + (q // rows) * slot + (slot - block) / 2 + 24, 2)
        y = GRID_Y0 + (q % rows) * ROW_PITCH
        row = [number_x, y]
        for c in range(choices):
            row += [number_x + 12 + c * CHOICE_PITCH, y]
        questions.append(row)
    return {"questions": questions, "bubbleRadius": GRID_R, "bubbleLineWidth": 1}


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as out:
        json.dump(data, out, ensure_ascii=False, separators=(",", ":"))


def main(out):
    size = {"width": W, "height": H, "widthMm": 210, "heightMm": 297, "frameKey": "a4"}
    sizes = {p: {str(n): size for n in range(1, 101)} for p in PLACEMENTS}
    grid_file = "grids/c{choices}-q{questionCount}.json"
    index = {"frameFile": "frames/number-{alphabet}-g{gradeCount}-{backupCodePlacement}-{frameKey}.json",
             "gridFile": grid_file, "sizes": sizes,
             "titleSizing": {"max": 18, "min": 10, "charsBeforeShrink": 40, "shrinkPerChar": 0.2},
             "nameVariant": {"frameFile": "frames/name-{alphabet}-g{gradeCount}-{backupCodePlacement}-{frameKey}.json",
                             "gridFile": grid_file, "sizes": sizes}}
    write(os.path.join(out, "index.json"), index)
    for alphabet in LABELS:
        for grades in (3, 6):
            for placement in PLACEMENTS:
                for variant, numbers in (("number", True), ("name", False)):
                    name = f"frames/{variant}-{alphabet}-g{grades}-{placement}-a4.json"
                    write(os.path.join(out, name), frame(alphabet, grades, placement, numbers))
    for choices in (4, 5):
        for count in range(1, 101):
            write(os.path.join(out, f"grids/c{choices}-q{count}.json"), grid(choices, count))


if __name__ == "__main__":
    main(sys.argv[1])
