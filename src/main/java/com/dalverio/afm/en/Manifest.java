package com.dalverio.afm.en;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name, referenced from code as Manifest.permission.MAPS_RECEIVE.
         */
        public static final java.lang.String MAPS_RECEIVE="com.example.googlemap.permission.MAPS_RECEIVE";
    }
}
