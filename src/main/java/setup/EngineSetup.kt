/*
 * A stateless object whose only hook, configure, has an empty body.
 */
package setup

import io.flutter.embedding.engine.FlutterEngine

object EngineSetup {
    /**
     * Takes the engine once MainActivity has registered the generated plugins. Nothing more is set
     * up here.
     */
    fun configure(flutterEngine: FlutterEngine) {}
}
