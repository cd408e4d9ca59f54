// Stand-in for the Flutter embedding's DartExecutor: runs no Dart, hands out the messenger that plays Dart's end.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final DartMessenger messenger = new DartMessenger();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
