// Stands in for Flutter's embedding: io.flutter.view.TextureRegistry (no member is called here).
package io.flutter.view

interface TextureRegistry
