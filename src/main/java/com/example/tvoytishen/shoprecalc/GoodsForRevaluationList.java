/*
 * Wraps a list of GoodsForRevaluationItem rows with an error flag and its description.
 */
package com.example.tvoytishen.shoprecalc;

import java.util.ArrayList;

public class GoodsForRevaluationList {
    public ArrayList<GoodsForRevaluationItem> goods;
    public boolean Error;
    public String ErrorDes;
}
