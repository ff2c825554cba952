/*
 * Plain holder for a beacon's namespace and type string.
 */
package com.selrebex.moments.model;

public class Beacon {
    public String nameSpace;
    public String type;
}
