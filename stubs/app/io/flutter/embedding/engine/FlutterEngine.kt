// Stand-in for Flutter's engine, which no registry here serves: it runs no Dart; its executor's
// messenger is where the host's Dart side sends method calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * The context is ignored, unlike in Flutter's engine.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
