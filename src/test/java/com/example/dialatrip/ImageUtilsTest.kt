/*
 * Checks that ImageUtils.fixRotationAndCompress applies a photo's EXIF rotation, scales the image
 * down and writes a JPEG. NATIVE graphics mode makes Robolectric encode and decode bitmaps for
 * real, so the output size can be measured.
 */
package com.example.dialatrip

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageUtilsTest {
    @Test
    fun aPhotoTakenSidewaysIsTurnedUprightScaledAndCompressed() {
        val dir = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir
        val input = File(dir, "sideways.jpg")
        val landscape = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        input.outputStream().use { landscape.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(input.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }

        // The 400x200 image tagged as turned 90 degrees is 200x400 upright, and with 100 and 80 as
        // the last arguments it comes out at 50x100, a quarter of each side.
        val output = ImageUtils.fixRotationAndCompress(input.absolutePath, File(dir, "upright.jpg").absolutePath, 100, 80)

        // Only the header is read, which gives the size and type without decoding any pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(output.absolutePath, bounds)
        assertEquals(50 to 100, bounds.outWidth to bounds.outHeight)
        assertEquals("image/jpeg", bounds.outMimeType)
    }
}
