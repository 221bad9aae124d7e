/*
 * Loads a stored image on the IO dispatcher. It first reads only the size, then decodes at a
 * power-of-two sample rate, then scales so the longer side fits within maxSide.
 */
package net.ralmevan.atomgrader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralmevan.atomgrader.client.LocalData

/** Decodes a stored JPEG with its longer side scaled to at most maxSide; null when it can't be read. */
suspend fun loadPaperImage(store: LocalData, name: String, maxSide: Int): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val bytes = store.image(name)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // This keeps the sampled longer side at or above maxSide. For example, 4000x3000 with
        // maxSide 1000 stops at sample 4, which gives 1000x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        // Bytes that can't be decoded make this throw, and runCatching turns the failure into
        // null.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })!!
        val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) bitmap
        else Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    }.getOrNull()
}

/**
 * Both functions have the same JVM signature, so this one needs its own name.
 */
@JvmName("loadStoredPaperImage")
suspend fun LocalData.loadPaperImage(name: String, maxSide: Int): Bitmap? = loadPaperImage(this, name, maxSide)
