// Stand-in for Flutter's FlutterRenderer: only the switch that makes it use GL textures.
package io.flutter.embedding.engine.renderer;

public final class FlutterRenderer {
   public static boolean debugForceSurfaceProducerGlTextures;
}
