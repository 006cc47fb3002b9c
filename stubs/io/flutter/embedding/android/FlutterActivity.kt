/*
 * Stand-in for the Flutter engine's FlutterActivity, which is not served here. onCreate makes a
 * FlutterEngine and hands it to configureFlutterEngine, as the real activity does before the Dart
 * UI runs. No engine, renderer or Dart code runs.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made in onCreate; the host reaches the channels through it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
