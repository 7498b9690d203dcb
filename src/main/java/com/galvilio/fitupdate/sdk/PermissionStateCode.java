/*
 * Integer codes for Bluetooth, GPS and location on and off states, plus Other, kept only in
 * source.
 */
package com.galvilio.fitupdate.sdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PermissionStateCode {
    int BlueOn = 1;
    int BlueOff = 2;
    int GpsOn = 4;
    int GpsOff = 3;
    int LocationOn = 6;
    int LocationOff = 5;
    int Other = 7;
}
