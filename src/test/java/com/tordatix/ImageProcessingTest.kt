/*
 * Checks processImage on the image_processing channel, which rewrites a JPEG in place: each case
 * writes a small two-colour JPEG, sets its EXIF orientation, calls the channel and decodes the
 * same file again to check size, turn and colour.
 */
package com.tordatix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import host.Answer
import host.send
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageProcessingTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Processes a 40×20 orange JPEG, white in its top-left 10×10 corner, with the given EXIF orientation. */
    private fun process(orientation: Int?): Bitmap {
        val file = File(main.cacheDir, "photo.jpg")
        val source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        Canvas(source).apply {
            drawColor(Color.rgb(255, 120, 0))
            drawRect(0f, 0f, 10f, 10f, Paint().apply { color = Color.WHITE })
        }
        file.outputStream().use { source.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        if (orientation != null) {
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
        }

        assertEquals(Answer(true), send(main, "com.tordatix.plugins.image_processing", "processImage", file.path))
        return BitmapFactory.decodeFile(file.path)
    }

    /** Which corner is the white one: 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    private fun whiteCorner(image: Bitmap): Int {
        val (right, bottom) = image.width - 60 to image.height - 60
        val corners = listOf(60 to 60, right to 60, right to bottom, 60 to bottom)
        // Red above 200 singles out white only once the image is gray, since the untouched orange
        // also has red 255; single fails unless exactly one corner passes.
        return corners.indices.single { Color.red(image.getPixel(corners[it].first, corners[it].second)) > 200 }
    }

    @Test
    fun turnsScalesAndGraysAJpeg() {
        val image = process(6)

        // Orientation 6 turns the 40×20 source a quarter clockwise to 20×40, then scaling to 1275
        // wide (×63.75) makes it 2550 high, and the top-left white corner ends up top right.
        assertEquals(1275, image.width)
        assertEquals(2550, image.height)
        assertEquals(1, whiteCorner(image))
        for (x in 0 until image.width step 50) for (y in 0 until image.height step 50) {
            val pixel = image.getPixel(x, y)
            // Channels within 12 of each other count as gray, leaving room for JPEG noise.
            assertTrue(Math.abs(Color.red(pixel) - Color.green(pixel)) < 12 && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 12)
        }
    }

    @Test
    fun turnFollowsTheOrientation() {
        // Triples are orientation, height, corner: 3 turns 180°, giving 1275×637 with white bottom
        // right; 8 turns a quarter anticlockwise, with white bottom left; no tag stays unturned.
        for ((orientation, height, corner) in listOf(Triple(3, 637, 2), Triple(8, 2550, 3), Triple(null, 637, 0))) {
            val image = process(orientation)
            assertEquals(1275 to height, image.width to image.height)
            assertEquals("orientation $orientation", corner, whiteCorner(image))
        }
    }

    @Test
    fun noImageAndOtherMethods() {
        // A missing file answers false, not an error.
        assertEquals(Answer(false), send(main, "com.tordatix.plugins.image_processing", "processImage", "/no/such.jpg"))
        assertEquals(Answer.NOT_IMPLEMENTED, send(main, "com.tordatix.plugins.image_processing", "cropImage")!!.code)
    }
}
