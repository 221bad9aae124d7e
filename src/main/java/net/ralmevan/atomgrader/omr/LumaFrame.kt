/*
 * Copies a strided luma plane into a tightly packed GrayRaster, rotating it clockwise by a
 * quarter-turn multiple.
 */
package net.ralmevan.atomgrader.omr

object LumaFrame {
    fun fromPlane(
        data: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        rotationDegrees: Int
    ): GrayRaster {
        require(width > 0 && height > 0 && rowStride > 0 && pixelStride > 0)
        require(rotationDegrees in listOf(0, 90, 180, 270))
        // Offset of the last byte read. With width 4, height 2, rowStride 8 and pixelStride 1, it
        // is 11, so data needs at least 12 bytes.
        val requiredEnd = (height - 1).toLong() * rowStride + (width - 1).toLong() * pixelStride
        // Rows must not overlap, so rowStride must be at least (width-1)*pixelStride+1.
        if (requiredEnd >= data.size || rowStride < width.toLong() * pixelStride - pixelStride + 1) {
            throw IllegalArgumentException("Invalid luma buffer")
        }
        // Quarter turns swap the width and the height.
        val targetWidth = if (rotationDegrees == 90 || rotationDegrees == 270) height else width
        val targetHeight = if (rotationDegrees == 90 || rotationDegrees == 270) width else height
        val output = ByteArray(targetWidth * targetHeight)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val source = y * rowStride + x * pixelStride
                val (tx, ty) = when (rotationDegrees) {
                    // At 90 degrees the top-left source pixel (0,0) lands at (height-1, 0), the
                    // top-right corner.
                    90 -> (height - 1 - y) to x
                    180 -> (width - 1 - x) to (height - 1 - y)
                    270 -> y to (width - 1 - x)
                    else -> x to y
                }
                output[ty * targetWidth + tx] = data[source]
            }
        }
        return GrayRaster(targetWidth, targetHeight, output)
    }
}
