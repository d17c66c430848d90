package com.dalverio.afm.en;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name, referenced from code as Manifest.permission.MAPS_RECEIVE.
         */
        public static final java.lang.String MAPS_RECEIVE="com.example.googlemap.permission.MAPS_RECEIVE";
        /**
         * Signature permission that a sender must hold to reach the screens' receivers of the
         * service's broadcasts, so other apps cannot send them.
         */
        public static final java.lang.String GATT_UPDATE="com.dalverio.afm.en.permission.GATT_UPDATE";
    }
}
