/*
 * Holds the app's map permission name as a compile-time constant.
 */
package ru.rentavan.appforclienttab;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE="ru.rentavan.appforclienttab.permission.MAPS_RECEIVE";
    }
}
