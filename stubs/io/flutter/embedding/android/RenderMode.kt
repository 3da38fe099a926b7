// Stands in for Flutter's embedding: io.flutter.embedding.android.RenderMode.
package io.flutter.embedding.android

/**
 * Flutter's RenderMode also has image, which this stub lacks.
 */
enum class RenderMode { surface, texture }
