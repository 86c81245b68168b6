/*
 * registerWith leaves the engine untouched; @JvmStatic lets Java callers invoke it on the class
 * directly.
 */
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

/**
 * Flutter's tool generates this for the app's plugins. The app uses none, so none is registered.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {}
}
