/*
 * A row-major grayscale image with one byte per pixel. value() reads pixels as unsigned 0..255 and
 * returns 255 outside the bounds.
 */
package net.ralmevan.atomgrader.omr

data class GrayRaster(val width: Int, val height: Int, val pixels: ByteArray) {
    init {
        require(width > 0 && height > 0 && pixels.size == width * height)
    }

    fun value(x: Int, y: Int): Int =
        if (x in 0 until width && y in 0 until height) pixels[y * width + x].toInt().and(0xff) else 255
}
