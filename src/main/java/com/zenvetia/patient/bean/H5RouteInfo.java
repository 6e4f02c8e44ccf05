/*
 * Holds a title and an info string as public fields with no accessors.
 */
package com.zenvetia.patient.bean;

public class H5RouteInfo {
    public String rTitle;
    public String rInfo;
}
