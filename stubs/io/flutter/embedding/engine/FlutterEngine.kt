/*
 * Stand-in for the Flutter engine's FlutterEngine: it only holds the DartExecutor whose messenger
 * carries the method channels.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
