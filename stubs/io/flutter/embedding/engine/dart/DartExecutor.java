// Stand-in for the Flutter embedding's DartExecutor (a host, not rebuilt): holds the engine's
// messenger and records the entrypoint it was asked to run.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String library, String functionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = library;
            this.dartEntrypointFunctionName = functionName;
        }
    }

    private final BinaryMessenger messenger = new BinaryMessenger();
    public DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
    }
}
