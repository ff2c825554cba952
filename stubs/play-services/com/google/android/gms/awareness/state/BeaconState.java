// Stand-in for Google Play services, which these machines lack (see README): the members the project calls, nothing more.
package com.google.android.gms.awareness.state;

import java.util.List;

public class BeaconState {
    private final List<BeaconInfo> beaconInfo;

    public BeaconState(List<BeaconInfo> beaconInfo) {
        this.beaconInfo = beaconInfo;
    }

    public List<BeaconInfo> getBeaconInfo() {
        return beaconInfo;
    }

    public static final class BeaconInfo {
        private final String namespace;
        private final String type;

        /**
         * Play services offers BeaconInfo only as an interface that the service fills; this public
         * constructor lets the run make the beacons that SnapshotApi reports.
         */
        public BeaconInfo(String namespace, String type) {
            this.namespace = namespace;
            this.type = type;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getType() {
            return type;
        }
    }

    public static final class TypeFilter {
        private final String namespace;
        private final String type;

        private TypeFilter(String namespace, String type) {
            this.namespace = namespace;
            this.type = type;
        }

        public static TypeFilter with(String namespace, String type) {
            return new TypeFilter(namespace, type);
        }

        public boolean matches(BeaconInfo beacon) {
            return namespace.equals(beacon.getNamespace()) && type.equals(beacon.getType());
        }
    }
}
