/*
 * Holds one scanned entry: barcode, guid, a count, and the goods name and kind that myAdapter
 * shows as good/goodkind.
 */
package com.example.tvoytishen.shoprecalc;

public class scanListItem {
    public String barcode;
    public String guid;
    public int count;
    public String good;
    public String goodkind;


    public scanListItem(String barcode, String guid, int count, String good, String goodkind){
        this.barcode=barcode;
        this.guid=guid;
        this.count=count;
        this.good=good;
        this.goodkind=goodkind;
    }
}
