// Stand-in for the Flutter embedding's FlutterEngine (a host, not rebuilt): a Dart executor with
// its messenger and a lifecycle channel; no Dart VM runs.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();
    public boolean destroyed;

    public FlutterEngine(Context context) {}

    public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins) {}

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public LifecycleChannel getLifecycleChannel() { return lifecycleChannel; }

    public void destroy() { destroyed = true; }
}
