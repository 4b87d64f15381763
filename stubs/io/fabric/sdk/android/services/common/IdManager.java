// Stand-in for the Fabric SDK's IdManager (not served): only its nested DeviceIdentifierType,
// which the crash-report writer uses as a map key and whose protobufIndex it writes.
package io.fabric.sdk.android.services.common;

public final class IdManager {
    private IdManager() {
    }

    /** A kind of device identifier, written under its protobufIndex. */
    public static final class DeviceIdentifierType {
        public final int protobufIndex;

        public DeviceIdentifierType(int protobufIndex) {
            this.protobufIndex = protobufIndex;
        }
    }
}
