/*
 * Pairs an order's display name with its guid, both set by the constructor.
 */
package com.example.tvoytishen.shoprecalc;

public class orderListItem {
    public String ordername;
    public String orderguid;

    public orderListItem(String ordername, String orderguid){
        this.ordername=ordername;
        this.orderguid=orderguid;
    }
}
