/*
 * Holds one unit entry: a display name and its guid.
 */
package com.example.tvoytishen.shoprecalc;

public class UnitItem {
    public String name;
    public String guid;
}
