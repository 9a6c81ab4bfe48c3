/*
 * Feeds scanListItem rows to a list view, showing each as good/goodkind with its count. It uses
 * the same item layout as MyAdapterRevaluation. It reads the caller's list directly, so each row
 * shows that list's contents at the time it is drawn.
 */
package com.example.tvoytishen.shoprecalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class myAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<scanListItem> objects;

    myAdapter(Context context, ArrayList<scanListItem> products) {
        ctx = context;
        objects = products;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // A recycled view already has the item layout, so only its two texts need resetting below.
        if (view == null) {
            view = lInflater.inflate(R.layout.item, parent, false);
        }

        scanListItem p = (scanListItem) getItem(position);

        ((TextView) view.findViewById(R.id.goodname)).setText(p.good  + "/" + p.goodkind);
        ((TextView) view.findViewById(R.id.goodcount)).setText(String.valueOf(p.count));

        return view;
    }
}
