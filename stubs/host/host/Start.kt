// The host's part, standing in for Android's launcher and Flutter's Dart side: under Robolectric it starts
// the splash from a launcher intent (data URI and key=value extras from the command line), plays its video
// to the end, creates the MainActivity that the splash started, then sends each typed line
// "<channel> <method> [JSON arguments]" as a MethodCall and prints the answer. The app's classes do the work.
package host

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import com.tordatix.MainActivity
import com.tordatix.R
import com.tordatix.SplashAnimationActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // The test runs in Robolectric's own class loader: the arguments reach it as a system property.
        System.setProperty("start.args", args.joinToString("\n"))
        val run = JUnitCore.runClasses(Launcher::class.java)
        run.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (run.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        AndroidKeyStore.install()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), SplashAnimationActivity::class.java)
        System.getProperty("start.args", "").split("\n").filter { it.isNotEmpty() }.forEach { arg ->
            val pair = arg.split("=", limit = 2)
            // A device launcher sends neither data nor extras; here each argument becomes a string
            // extra, or the data URI if it has no '='.
            if (pair.size == 2) intent.putExtra(pair[0], pair[1]) else intent.data = Uri.parse(arg)
        }
        val splash = launch(intent)
        val started = shadowOf(splash).nextStartedActivity
        println("splash video ended; finishing: ${splash.isFinishing}; it started ${started.component?.className}")
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val extras = main.intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.getString(it) } }
        println("MainActivity is up with data ${main.intent.data} and extras $extras")
        while (true) {
            val line = readLine() ?: break
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts.size < 2) {
                println("cannot parse \"$line\": expected <channel> <method> [JSON arguments]")
                continue
            }
            val arguments = try {
                parts.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
            } catch (e: Exception) {
                println("cannot parse \"$line\": $e")
                continue
            }
            println(send(main, parts[0], parts[1], arguments) ?: "no answer")
        }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

/** Runs the main looper's clock in small steps until done() holds, for ten seconds at the most. */
fun runLooperUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** Starts the splash as a launcher does, fires surfaceCreated as a device would, and plays until it starts another activity. */
fun launch(intent: Intent): SplashAnimationActivity {
    val splash = Robolectric.buildActivity(SplashAnimationActivity::class.java, intent).setup().get()
    val holder = shadowOf(splash.findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
    // A device follows surfaceCreated with surfaceChanged; here that is never called.
    holder.callbacks.forEach { it.surfaceCreated(holder) }
    runLooperUntil { shadowOf(splash).peekNextStartedActivity() != null }
    return splash
}

/** What a channel answered, printed as the value, "error <code> <message>" or "not implemented". */
data class Answer(val value: Any?, val code: String? = null, val message: String? = null, val details: Any? = null) {
    override fun toString() = if (code == null) "$value" else if (code == NOT_IMPLEMENTED) code else "error $code $message"

    companion object {
        const val NOT_IMPLEMENTED = "not implemented"
    }
}

/** Sends a call as the Dart side does and runs the main looper until the answer comes; null if none came. */
fun send(main: MainActivity, channel: String, method: String, arguments: Any? = null): Answer? {
    var answer: Answer? = null
    // Where Dart would throw PlatformException or MissingPluginException, errors and not
    // implemented are recorded as an Answer instead.
    main.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = Answer(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = Answer(null, errorCode, errorMessage, errorDetails) }
        override fun notImplemented() { answer = Answer(null, Answer.NOT_IMPLEMENTED) }
    })
    // If nothing answers within ten seconds this returns null, where a Dart call would simply stay
    // pending.
    runLooperUntil { answer != null }
    return answer
}
