/*
 * Stand-in for the Flutter engine's DartExecutor: it only holds the messenger between the app and
 * the Dart side.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
