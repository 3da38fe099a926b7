// Stands in for Flutter's embedding: io.flutter.embedding.engine.FlutterEngineGroup (only named here).
package io.flutter.embedding.engine

/**
 * Empty in this stub, unlike Flutter's, which spawns engines.
 */
class FlutterEngineGroup
