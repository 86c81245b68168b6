/*
 * Hosts the Flutter engine and answers five Dart method channels natively: encrypted file storage,
 * in-place image normalisation, cached HTTP GETs, JSON POSTs and reading the advertising ID. Each
 * channel name maps to a handler field that forwards the call, together with the activity, to a
 * companion-object function, and that function switches on the method name. configureFlutterEngine
 * registers these handlers on the engine. The network handlers share one OkHttpClient with a disk
 * cache, created in onCreate, so responses fetched by prefetchContent can later serve getContent.
 * Asynchronous work finishes on OkHttp or RxJava threads, and the replies from those paths are
 * posted back to the main thread.
 */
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

import androidx.exifinterface.media.ExifInterface

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import setup.EngineSetup

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import utils.PlatformUtils
import utils.SecureStorage

/**
 * The handlers are instance fields because each one captures this activity. The companion
 * functions need it for the shared client, for runOnUiThread and as a Context.
 */
class MainActivity: FlutterActivity() {
    // Handlers declaration

    // Handler for "com.tordatix.plugins.referral_security" channel
    private val referralSecurityHandler = MethodChannel.MethodCallHandler { call, result ->
        handleSecureStorage(this, call, result)
    }

    // Handler for "com.tordatix.plugins.image_processing" channel
    private val imageProcessingHandler = MethodChannel.MethodCallHandler { call, result ->
        handleImageProcessing(call, result)
    }

    // Handler for "com.tordatix.plugins.content_cache" channel
    private val contentCacheHandler = MethodChannel.MethodCallHandler { call, result ->
        handleContentCache(this, call, result)
    }

    // Handler for "com.tordatix.plugins.api_executor" channel
    private val apiExecutorHandler = MethodChannel.MethodCallHandler { call, result ->
        handlePostJson(this, call, result)
    }

    // Handler for "com.tordatix.plugins.analytics_id" channel
    private val analyticsIdHandler = MethodChannel.MethodCallHandler { call, result ->
        handleAnalyticsId(this, call, result)
    }

    /**
     * The cache and network handlers share this client. onCreate assigns it, and the handlers read
     * it only when a Dart call arrives, so it must be set before the first such call is handled.
     */
    private lateinit var client: OkHttpClient

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Generated plugins are registered first and EngineSetup.configure runs next. Only after
        // both are the five custom channels registered on the engine's binary messenger.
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
            flutterEngine.dartExecutor.binaryMessenger
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The transparent status bar colour is set both before and after super.onCreate. Whatever
        // window styling the superclass applies in between, the final assignment decides the
        // colour.
        window.statusBarColor = Color.TRANSPARENT
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT

        // 10 MB
        client = OkHttpClient.Builder()
            .cache(Cache(this.applicationContext.cacheDir, 10L * 1024L * 1024L))
            .build()
    }



    companion object {
        /**
         * The argument casts throw if the map lacks a key or holds another type.
         * saveToEncryptedFile replies null once SecureStorage returns, and loadFromEncryptedFile
         * replies with whatever SecureStorage returns.
         */
        private fun handleSecureStorage(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "getSecureDirectory" -> {
                    result.success(SecureStorage.getSecureDirectory(context))
                }
                "isDeviceAuthenticationEnabled" -> {
                    result.success(SecureStorage.isDeviceAuthenticationEnabled(context))
                }
                "saveToEncryptedFile" -> {
                    val data = call.arguments as Map<*, *>
                    val file = data["file"] as String
                    val contents = data["contents"] as String

                    SecureStorage.saveToEncryptedFile(file, contents)
                    result.success(null)
                }
                "loadFromEncryptedFile" -> {
                    val data = call.arguments as Map<*, *>
                    val file = data["file"] as String

                    result.success(SecureStorage.loadFromEncryptedFile(file))
                }
                else -> result.notImplemented()
            }
        }

        // Rotates the image by its EXIF orientation, scales it to a fixed width,
        // turns it grayscale and overwrites the file as JPEG
        private fun handleImageProcessing(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "processImage" -> {
                    // The argument must be the file path as a plain string. The same path is
                    // decoded, read for EXIF and finally overwritten.
                    val imagePath = call.arguments as String

                    val imageBitmap = BitmapFactory.decodeFile(imagePath)
                    // A missing or undecodable file decodes to null and is reported as false.
                    if (imageBitmap == null) {
                        result.success(false)
                        return
                    }
                    // BitmapFactory ignores the EXIF orientation tag, so the tag is read
                    // separately. A missing tag defaults to ORIENTATION_UNDEFINED and leaves the
                    // bitmap as decoded, as do normal and mirrored orientations.
                    val imageExif = ExifInterface(imagePath)
                    val orientation = imageExif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED
                    )
                    var rotatedBitmap = imageBitmap
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_180 -> {
                            rotatedBitmap = PlatformUtils.rotateBitmap(imageBitmap, 180.0f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_90 -> {
                            rotatedBitmap = PlatformUtils.rotateBitmap(imageBitmap, 90.0f)
                        }
                        ExifInterface.ORIENTATION_ROTATE_270 -> {
                            rotatedBitmap = PlatformUtils.rotateBitmap(imageBitmap, 270.0f)
                        }
                    }

                    val newWidth = 1275
                    // The height keeps the aspect ratio by multiplying before the integer
                    // division. A 3000 by 4000 bitmap gives 4000 * 1275 / 3000 = 1700, and a 1000
                    // by 333 bitmap gives 424575 / 1000 = 424 after truncation. Bitmaps narrower
                    // than 1275 are scaled up.
                    val newHeight = rotatedBitmap.height * newWidth / rotatedBitmap.width

                    // RGB_565 stores 16 bits per pixel with no alpha channel, half the memory of
                    // ARGB_8888. The drawing below fills every pixel.
                    val newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565)
                    val canvas = Canvas(newBitmap)

                    val paint = Paint()
                    val matrix = ColorMatrix()
                    // A saturation of 0 maps each colour to its luminance, so the scaled copy is
                    // drawn in grayscale. The source and destination rects stretch the whole
                    // bitmap onto the new size.
                    matrix.setSaturation(0f)
                    paint.colorFilter = ColorMatrixColorFilter(matrix)
                    canvas.drawBitmap(
                        rotatedBitmap,
                        Rect(0, 0, rotatedBitmap.width, rotatedBitmap.height),
                        Rect(0, 0, newWidth, newHeight),
                        paint
                    )

                    try {
                        // The file at the original path is truncated and rewritten as JPEG at
                        // quality 80. An IOException from opening or writing it is reported to
                        // Dart as false rather than as an error.
                        val fileOutputStream = FileOutputStream(File(imagePath))
                        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
                        fileOutputStream.flush()
                        fileOutputStream.close()

                        result.success(true)
                    } catch (e: IOException) {
                        result.success(false)
                    }

                    // Both bitmaps are recycled after the reply. When no rotation applied,
                    // rotatedBitmap is the decoded bitmap itself.
                    newBitmap.recycle()
                    rotatedBitmap.recycle()
                }
                else -> result.notImplemented()
            }
        }

        private fun handleContentCache(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "prefetchContent" -> {
                    // Requests are only queued here. The reply below is sent at once, before any
                    // download finishes, and failures are ignored. An empty list queues nothing
                    // and still gets the reply.
                    val urls = call.arguments as List<*>
                    urls.forEach  { url ->
                        context.client.newCall(
                            Request.Builder()
                                .url(url as String)
                                .build()
                        )
                            .enqueue(object : Callback {
                                override fun onFailure(call: Call, e: IOException) {}

                                // The body is read to its end, which stores it in the cache, and
                                // closed.
                                override fun onResponse(call: Call, response: Response) {
                                    response.body?.bytes()
                                }
                            })
                    }

                    result.success("prefetch complete")
                }
                "getContent" -> {
                    val args = call.arguments as Map<*, *>
                    val url = args["url"] as String
                    // Both keys must be present, because the casts throw on a missing url or flag.
                    val staleContentIsAcceptable = args["staleContentIsAcceptable"] as Boolean

                    val requestBuilder = Request.Builder().url(url)
                    if (staleContentIsAcceptable) {
                        // A max-stale of 365 days lets OkHttp answer from a cached response up to
                        // a year past its expiry instead of going to the network. Without the
                        // flag, the normal cache freshness rules apply.
                        val cc = CacheControl.Builder()
                            .maxStale(365, TimeUnit.DAYS)
                            .build()
                        requestBuilder.cacheControl(cc)
                    }

                    context.client.newCall(requestBuilder.build())
                        .enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                val stackTrace = PlatformUtils.getStackTrace(e)
                                // OkHttp calls back on its own threads, while the Flutter result
                                // is answered on the main thread. For that reason each reply in
                                // these callbacks is posted with runOnUiThread.
                                context.runOnUiThread {
                                    result.error("io", "network error downloading $url", stackTrace)
                                }
                            }

                            override fun onResponse(call: Call, response: Response) {
                                // isSuccessful covers codes 200 to 299. Any other code, such as
                                // 404, has its response closed and is reported as an "http" error
                                // carrying the code.
                                if (response.isSuccessful) {
                                    val body = response.body
                                    if (body == null) {
                                        context.runOnUiThread {
                                            result.error("http", "no content for $url", null)
                                        }
                                    } else {
                                        // string() reads the whole body into memory. It decodes by
                                        // the charset in Content-Type, or as UTF-8 when none is
                                        // given.
                                        val content = body.string()
                                        body.close()
                                        context.runOnUiThread {
                                            result.success(content)
                                        }
                                    }
                                } else {
                                    response.close()
                                    context.runOnUiThread {
                                        result.error("http", "received ${response.code} for $url", null)
                                    }
                                }
                            }
                        })
                }
                "evictCache" -> {
                    // When cache returns null there is nothing to evict, and the caller still gets a
                    // null reply.
                    context.client.cache?.evictAll()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        private fun handlePostJson(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "postJSON" -> {
                    val args = call.arguments as Map<*, *>
                    val url = args["url"] as String
                    val jsonData = args["body"] as String

                    // With no charset parameter on the media type, toRequestBody encodes the
                    // string as UTF-8.
                    val json = "application/json".toMediaType()
                    val requestBody = jsonData.toRequestBody(json)
                    val request = Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build()

                    context.client.newCall(request)
                        .enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                val stackTrace = PlatformUtils.getStackTrace(e)
                                context.runOnUiThread {
                                    result.error("io", "network error with API POST request to $url", stackTrace)
                                }
                            }

                            override fun onResponse(call: Call, response: Response) {
                                if (response.isSuccessful) {
                                    // The body is read into the map before it is closed, so the
                                    // reply holds both the status, for example 201, and the full
                                    // text. A null body gives a null responseBody.
                                    val values = hashMapOf(
                                        "statusCode" to response.code,
                                        "responseBody" to response.body?.string(),
                                    )
                                    response.body?.close()
                                    context.runOnUiThread {
                                        result.success(values)
                                    }
                                } else {
                                    response.close()
                                    context.runOnUiThread {
                                        result.error("http", "received ${response.code} for POST $url", null)
                                    }
                                }
                            }
                        })
                }
                else -> result.notImplemented()
            }
        }

        private fun handleAnalyticsId(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // getAdvertisingIdInfo blocks, so it runs on the io scheduler. Either the ID or the
            // exception's text is then delivered to Dart on the main thread.
            when (call.method) {
                "getAnalyticsId" -> Single.fromCallable { getAnalyticsId(context) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result.success(it) }, { result.error("analytics_id", it.toString(), null) })
            }
        }

        /**
         * Performs the blocking Play services lookup and returns the ID. Callers must keep it off
         * the main thread, as handleAnalyticsId does.
         */
        private fun getAnalyticsId(context: MainActivity): String {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).id
        }
    }
}
