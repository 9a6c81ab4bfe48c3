/*
 * Wraps a list of UnitItem entries with an error flag and its description.
 */
package com.example.tvoytishen.shoprecalc;

import java.util.ArrayList;

public class UnitsList {

    public ArrayList<UnitItem> units;
    public boolean Error;
    public String ErrorDes;
}
