// Stand-in for the Flutter embedding's lifecycle channel (a host, not rebuilt): keeps the last state.
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {
    public String state = "AppLifecycleState.detached";

    public void appIsResumed() { state = "AppLifecycleState.resumed"; }

    public void appIsDetached() { state = "AppLifecycleState.detached"; }
}
