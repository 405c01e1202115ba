// Stand-in for the Flutter embedding's PluginRegistry (a host, not rebuilt): the listener type only.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
