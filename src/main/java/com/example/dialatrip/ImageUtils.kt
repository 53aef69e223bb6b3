/*
 * Prepares a photo for upload in three steps that must stay in this order. It reads only the image
 * bounds to choose a power-of-two sample size, decodes at that reduced size, then scales and
 * rotates in one bitmap transform and saves the result as a JPEG. A file that cannot be decoded
 * throws instead of returning.
 */
package com.example.dialatrip

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File

object ImageUtils {

    /**
     * Turns the photo upright by its EXIF orientation, scales it so its longest side is at most
     * [maxDimension], and writes it as a JPEG of [jpegQuality] to [outputPath].
     */
    fun fixRotationAndCompress(
        inputPath: String,
        outputPath: String,
        maxDimension: Int,
        jpegQuality: Int,
    ): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(inputPath, bounds)
        var sampleSize = 1
        // Example: a 4000×3000 photo with maxDimension 1024 gives sampleSize 2, since 4000/2 ≥
        // 1024 but 4000/4 < 1024. The decoded side stays at least maxDimension, so the later scale
        // only shrinks.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDimension) sampleSize *= 2
        val decoded = BitmapFactory.decodeFile(inputPath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: throw IllegalStateException("Could not read the photo")

        val rotation = when (ExifInterface(inputPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Continuing the example, a 2000-pixel long side gives scale 0.512 and a 1024-pixel
        // result, and minOf with 1 means a small photo is never enlarged.
        val scale = minOf(1f, maxDimension.toFloat() / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation)
        }
        val processed = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)

        val output = File(outputPath)
        output.outputStream().use { processed.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }
        return output
    }
}
