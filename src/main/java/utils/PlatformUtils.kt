/*
 * Stateless helpers for the app's Android side: nothing is shared between calls, so they can run
 * in any order, and each works only on the arguments it is handed.
 */
package utils

import android.graphics.Bitmap
import android.graphics.Matrix
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter

object PlatformUtils {
    /**
     * Closing the PrintWriter flushes the full trace, including causes, into sw.
     */
    fun getStackTrace(e: IOException): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        pw.close()
        return sw.toString()
    }
    /**
     * One MethodChannel is built per entry, in the map's iteration order.
     */
    fun registerChannels(handlers: Map<String, MethodChannel.MethodCallHandler>, messenger: BinaryMessenger) = handlers.forEach {(channelName, handler) ->
        MethodChannel(messenger, channelName).setMethodCallHandler(handler)
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        // postRotate turns about the origin, and createBitmap then shifts the result to start at
        // zero, so a 40×20 bitmap turned by 90 comes out 20×40.
        val matrix = Matrix().apply { postRotate(degrees) }
        // The true flag filters while rotating. Angles that are not multiples of 90 produce a larger
        // bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
