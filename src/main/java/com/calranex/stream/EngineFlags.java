package com.calranex.stream;

/**
 * Set once the Flutter plugins are registered, so a second engine does not register them again.
 */
public final class EngineFlags {
   public static boolean pluginsReady;
}
