package secure.storage

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import u9.b_2
import u9.j_2

/**
 * Closing the PrintWriter flushes the full trace, including causes, into sw.
 */
fun IOException.stackTraceToString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    printStackTrace(pw)
    pw.close()
    return sw.toString()
}
/**
 * One j_2 is built per entry, in the map's iteration order.
 */
fun Map<String, j_2.c_2>.sendAll(messenger: b_2) = forEach {(topic, payload) ->
    j_2(messenger, topic).e(payload)
}

fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    // The true flag filters while rotating. Angles that are not multiples of 90 produce a larger
    // bitmap.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}
