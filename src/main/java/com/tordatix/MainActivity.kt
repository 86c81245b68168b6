package com.tordatix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle

import androidx.exifinterface.media.a_2

import io.flutter.embedding.android.g_2
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import jb.d_2

import rd.a0_2
import rd.b0_2
import rd.c_2
import rd.e_2
import rd.f_2
import rd.w_2
import rd.x_2
import rd.z_2

import setup.EngineSetup

import u9.i_2
import u9.j_2

import utils.PlatformUtils
import utils.SecureStorage

class MainActivity: g_2() {
    // Handlers declaration

    // Handler for "com.tordatix.plugins.referral_security" channel
    private val referralSecurityHandler = j_2.c_2 { call, result ->
        handleSecureStorage(this, call, result)
    }

    // Handler for "com.tordatix.plugins.image_processing" channel
    private val imageProcessingHandler = j_2.c_2 { call, result ->
        handleImageProcessing(call, result)
    }

    // Handler for "com.tordatix.plugins.content_cache" channel
    private val contentCacheHandler = j_2.c_2 { call, result ->
        handleContentCache(this, call, result)
    }

    // Handler for "com.tordatix.plugins.api_executor" channel
    private val apiExecutorHandler = j_2.c_2 { call, result ->
        handlePostJson(this, call, result)
    }

    // Handler for "com.tordatix.plugins.analytics_id" channel
    private val analyticsIdHandler = j_2.c_2 { call, result ->
        handleAnalyticsId(this, call, result)
    }

    /**
     * Assigned in onCreate. The handlers read it through context, and a lateinit read before
     * assignment throws.
     */
    private lateinit var client: x_2

    override fun q(flutterEngine: io.flutter.embedding.engine.a_2) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        EngineSetup.configure(flutterEngine)

        // Define the handlers map
        val handlers = mapOf(
            "com.tordatix.plugins.referral_security" to referralSecurityHandler,
            "com.tordatix.plugins.image_processing" to imageProcessingHandler,
            "com.tordatix.plugins.content_cache" to contentCacheHandler,
            "com.tordatix.plugins.api_executor" to apiExecutorHandler,
            "com.tordatix.plugins.analytics_id" to analyticsIdHandler,
        )

        // Register one method channel per entry of the handlers map
        PlatformUtils.registerChannels(
            handlers,
            flutterEngine.j().k()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.statusBarColor = Color.TRANSPARENT
        super.onCreate(savedInstanceState)
        // Set again after super.onCreate, so transparent is the last value written during
        // creation.
        window.statusBarColor = Color.TRANSPARENT

        // 10 MB
        client = x_2.a_2()
            .b(c_2(this.applicationContext.cacheDir, 10L * 1024L * 1024L))
            .a()
    }



    companion object {
        private fun handleSecureStorage(context: MainActivity, call: i_2, result: j_2.d_2) {
            when (call.a) {
                "getSecureDirectory" -> {
                    result.a(SecureStorage.getSecureDirectory(context))
                }
                "isDeviceAuthenticationEnabled" -> {
                    result.a(SecureStorage.isDeviceAuthenticationEnabled(context))
                }
                "saveToEncryptedFile" -> {
                    // The arguments must be a map whose "file" and "contents" entries are strings.
                    // A missing entry makes the cast throw.
                    val data = call.b as Map<*, *>
                    val file = data["file"] as String
                    val contents = data["contents"] as String

                    SecureStorage.saveToEncryptedFile(file, contents)
                    result.a(null)
                }
                "loadFromEncryptedFile" -> {
                    // "file" must be present as a string, or the cast throws before anything is
                    // loaded.
                    val data = call.b as Map<*, *>
                    val file = data["file"] as String

                    result.a(SecureStorage.loadFromEncryptedFile(file))
                }
                else -> result.c()
            }
        }

        // Rotates the image by its EXIF orientation, scales it to a fixed width,
        // turns it grayscale and overwrites the file as JPEG
        private fun handleImageProcessing(call: i_2, result: j_2.d_2) {
            when (call.a) {
                "processImage" -> {
                    val imagePath = call.b as String

                    val imageFile = BitmapFactory.decodeFile(imagePath)
                    val imageExif = a_2(imagePath)
                    val methodOfRotate = imageExif.e(
                        "Orientation",
                        0
                    )
                    var rotatedFile = imageFile
                    // EXIF orientation 3, 6 and 8 mean turns of 180°, 90° and 270° clockwise. A
                    // value of 0 (tag absent) and every other value, mirrored ones included, leave
                    // the decoded bitmap as it is.
                    when (methodOfRotate) {
                        3 -> {
                            rotatedFile = PlatformUtils.rotateBitmap(imageFile, 180.0f)
                        }
                        6 -> {
                            rotatedFile = PlatformUtils.rotateBitmap(imageFile, 90.0f)
                        }
                        8 -> {
                            rotatedFile = PlatformUtils.rotateBitmap(imageFile, 270.0f)
                        }
                    }

                    val newWidth = 1275
                    // Keeps the aspect ratio at a fixed 1275 px width. Multiplying before dividing
                    // keeps precision: a 3000×4000 bitmap gives 4000 * 1275 / 3000 = 1700, and
                    // integer division drops any fraction.
                    val newHeight = rotatedFile.height * newWidth / rotatedFile.width

                    // RGB_565 has no alpha and uses two bytes per pixel, half of ARGB_8888.
                    val newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565)
                    val canvas = Canvas(newBitmap)

                    val paint = Paint()
                    val matrix = ColorMatrix()
                    // Saturation 0 maps every colour to its gray level while drawing.
                    matrix.setSaturation(0f)
                    paint.colorFilter = ColorMatrixColorFilter(matrix)
                    canvas.drawBitmap(
                        rotatedFile,
                        Rect(0, 0, rotatedFile.width, rotatedFile.height),
                        Rect(0, 0, newWidth, newHeight),
                        paint
                    )

                    // Overwrites the source file in place as JPEG at quality 80. An IOException is
                    // reported as false rather than as an error.
                    try {
                        val fileOutputStream = FileOutputStream(File(imagePath))
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
                        fileOutputStream.flush()
                        fileOutputStream.close()

                        result.a(true)
                    } catch (e: IOException) {
                        result.a(false)
                    }

                    // Both bitmaps are recycled after the reply, whether the write succeeded or
                    // not.
                    newBitmap.recycle()
                    rotatedFile.recycle()
                }
                else -> result.c()
            }
        }

        private fun handleContentCache(context: MainActivity, call: i_2, result: j_2.d_2) {
            when (call.a) {
                "prefetchContent" -> {
                    val urls = call.b as List<*>
                    // Every element must be a String or the cast throws partway through, after the
                    // earlier requests were already issued.
                    urls.forEach  { url ->
                        context.client.v(
                            z_2.a_2()
                                .m(url as String)
                                .a()
                        )
                            .j0(object : f_2 {
                                override fun a(call: e_2, e: IOException) {}

                                override fun b(call: e_2, response: b0_2) {}
                            })
                    }

                    // This reply goes out once each request has been handed to the client. Both
                    // callbacks ignore their outcome, so no failure ever reaches the caller.
                    result.a("prefetch complete")
                }
                "getContent" -> {
                    val party = call.b as Map<*, *>
                    val url = party["url"] as String
                    // Both "url" and "staleContentIsAcceptable" are required. A missing or
                    // mistyped value makes its cast throw.
                    val staleContentIsAcceptable = party["staleContentIsAcceptable"] as Boolean

                    val requestBuilder = z_2.a_2().m(url)
                    // The directive built with 365 days is attached only when the caller accepts
                    // stale content. Otherwise the request goes out without it.
                    if (staleContentIsAcceptable) {
                        val cc = rd.d_2.a_2()
                            .c(365, TimeUnit.DAYS)
                            .a()
                        requestBuilder.b(cc)
                    }

                    context.client.v(requestBuilder.a())
                        .j0(object : f_2 {
                            override fun a(call: e_2, e: IOException) {
                                val stackTrace = PlatformUtils.getStackTrace(e)
                                // These callbacks arrive off the main thread, and Flutter method
                                // results must be sent on the platform thread, so every reply is
                                // posted through runOnUiThread.
                                context.runOnUiThread {
                                    result.b("io", "network error downloading $url", stackTrace)
                                }
                            }

                            override fun b(call: e_2, response: b0_2) {
                                if (response.K()) {
                                    val body = response.c()
                                    if (body == null) {
                                        context.runOnUiThread {
                                            result.b("http", "no content for $url", null)
                                        }
                                    } else {
                                        // The body is read completely, then closed before the
                                        // reply is posted.
                                        val content = body.l()
                                        body.close()
                                        context.runOnUiThread {
                                            result.a(content)
                                        }
                                    }
                                } else {
                                    context.runOnUiThread {
                                        result.b("http", "received ${response.l()} for $url", null)
                                    }
                                }
                            }
                        })
                }
                "evictCache" -> {
                    // When d() returns null there is nothing to evict, and the caller still gets a
                    // null reply.
                    context.client.d()?.f()
                    result.a(null)
                }
                else -> result.c()
            }
        }

        private fun handlePostJson(context: MainActivity, call: i_2, result: j_2.d_2) {
            when (call.a) {
                "postJSON" -> {
                    val args = call.b as Map<*, *>
                    val url = args["url"] as String
                    val jsonData = args["body"] as String

                    val json = w_2.e.a("application/json")
                    val requestBody = a0_2.a.a(jsonData, json)
                    val request = z_2.a_2()
                        .m(url)
                        .g(requestBody)
                        .a()

                    context.client.v(request)
                        .j0(object : f_2 {
                            override fun a(call: e_2, e: IOException) {
                                val stackTrace = PlatformUtils.getStackTrace(e)
                                context.runOnUiThread {
                                    result.b("io", "network error with API POST request to $url", stackTrace)
                                }
                            }

                            override fun b(call: e_2, response: b0_2) {
                                if (response.K()) {
                                    // The body is read into the map before it is closed, so the
                                    // reply carries its text. A missing body yields null under
                                    // responseBody.
                                    val values = hashMapOf(
                                        "statusCode" to response.l(),
                                        "responseBody" to response.c()?.l(),
                                    )
                                    response.c()?.close()
                                    context.runOnUiThread {
                                        result.a(values)
                                    }
                                } else {
                                    context.runOnUiThread {
                                        result.b("http", "received ${response.l()} for POST $url", null)
                                    }
                                }
                            }
                        })
                }
                else -> result.c()
            }
        }

        private fun handleAnalyticsId(context: MainActivity, call: i_2, result: j_2.d_2) {
            when (call.a) {
                "getAnalyticsId" -> d_2.i(Callable { getAnalyticsId(context) })
                    .r(zb.a_2.b())
                    .k(lb.a_2.b())
                    .o { result.a(it) }
            }
        }

        private fun getAnalyticsId(context: MainActivity): String {
            return h4.a_2.a(context).a()
        }
    }
}
