// Stand-in for the Flutter embedding's FlutterView (a host, not rebuilt): a plain view that
// remembers the engine it is attached to; nothing is rendered.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends View {
    public FlutterEngine attachedEngine;

    public FlutterView(Context context) { super(context); }

    public void attachToFlutterEngine(FlutterEngine engine) { attachedEngine = engine; }

    public void detachFromFlutterEngine() { attachedEngine = null; }
}
