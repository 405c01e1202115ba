// Stand-in for the Flutter embedding's FlutterInjector (a host, not rebuilt): one loader.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    public static FlutterInjector instance() { return INSTANCE; }

    public FlutterLoader flutterLoader() { return loader; }
}
