/*
 * Holds one row for MyAdapterRevaluation: name, property, expected and scanned counts, label
 * strings and barcode.
 */
package com.example.tvoytishen.shoprecalc;

public class GoodsForRevaluationItem {
    public String good;
    public String property;
    public int count;
    public int countScanned;
    public String ZPL;
    public String ZPLsmall;
    public String barCode;
}
