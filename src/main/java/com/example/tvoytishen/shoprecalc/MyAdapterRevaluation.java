/*
 * Feeds GoodsForRevaluationItem rows to a list view, showing each as good/property with "scanned /
 * expected" counts and tinting both text views by scan progress. The adapter keeps the caller's
 * list by reference, not a copy, so getCount and getView read whatever that list holds when the
 * view asks.
 */
package com.example.tvoytishen.shoprecalc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapterRevaluation extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<GoodsForRevaluationItem> objects;

    /**
     * Fetches the inflater once here so getView does not look it up for every row.
     */
    MyAdapterRevaluation(Context context, ArrayList<GoodsForRevaluationItem> products) {
        ctx = context;
        objects = products;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    /**
     * The id is just the position, so it changes when rows are inserted or removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when no recycled row is passed in; a reused row still carries its old
        // background, which is why every branch below sets both colours.
        if (view == null) {
            view = lInflater.inflate(R.layout.item, parent, false);
        }

        GoodsForRevaluationItem p = (GoodsForRevaluationItem) getItem(position);

        ((TextView) view.findViewById(R.id.goodname)).setText(p.good  + "/" + p.property);
        ((TextView) view.findViewById(R.id.goodcount)).setText(String.valueOf(p.countScanned) + " / " + String.valueOf(p.count));
        // Progress colours: nothing scanned is white, partly scanned is pale yellow, exactly
        // complete is pale green, and more than expected is pale red. For example, 3 of 5 gives
        // yellow, 5 of 5 green and 6 of 5 red.
        if (p.countScanned==0) {
            ((TextView) view.findViewById(R.id.goodname)).setBackgroundColor(Color.rgb(255, 255, 255));
            ((TextView) view.findViewById(R.id.goodcount)).setBackgroundColor(Color.rgb(255, 255, 255));
        }
        else if (p.countScanned<p.count){
            ((TextView) view.findViewById(R.id.goodname)).setBackgroundColor(Color.rgb(255, 255, 220));
            ((TextView) view.findViewById(R.id.goodcount)).setBackgroundColor(Color.rgb(255, 255, 220));
        }
        else if (p.count==p.countScanned){
            ((TextView) view.findViewById(R.id.goodname)).setBackgroundColor(Color.rgb(220, 255, 220));
            ((TextView) view.findViewById(R.id.goodcount)).setBackgroundColor(Color.rgb(220, 255, 220));
        }
        else {
            ((TextView) view.findViewById(R.id.goodname)).setBackgroundColor(Color.rgb(255, 220, 220));
            ((TextView) view.findViewById(R.id.goodcount)).setBackgroundColor(Color.rgb(255, 220, 220));
        }

        return view;
    }

    public void onClick(View v) {

    }
}
