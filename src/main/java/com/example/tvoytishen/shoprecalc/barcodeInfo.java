/*
 * Groups a barcode with its goods name, kind and guid; the constructor sets all four public
 * fields.
 */
package com.example.tvoytishen.shoprecalc;

public class barcodeInfo {
    public String barcode;
    public String good;
    public String goodkind;
    public String guid;

    public barcodeInfo(String barcode, String good, String goodkind, String guid){
        this.barcode = barcode;
        this.good=good;
        this.goodkind=goodkind;
        this.guid=guid;
    }
}
