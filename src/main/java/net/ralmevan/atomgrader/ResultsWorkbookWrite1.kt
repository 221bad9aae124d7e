package net.ralmevan.atomgrader

import com.fasterxml.jackson.databind.JsonNode

// Default image lookup for ResultsWorkbook.write: no result has an image.
internal val noStudentImage: (JsonNode) -> Nothing? = { null }
