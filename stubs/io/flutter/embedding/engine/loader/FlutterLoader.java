// Stand-in for the Flutter embedding's FlutterLoader (a host, not rebuilt): no Dart bundle is
// loaded; it only tracks whether initialization ran.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    private boolean initialized;

    public boolean initialized() { return initialized; }

    public void startInitialization(Context context) { initialized = true; }

    public void ensureInitializationComplete(Context context, String[] args) { initialized = true; }

    public String findAppBundlePath() { return "flutter_assets"; }
}
