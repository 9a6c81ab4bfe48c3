/*
 * Feeds orderListItem rows to a list view using the itemorder layout and shows only each order's
 * name. It reads the caller's list directly, so each row shows that list's contents when it is
 * drawn. The order guid stays on the item, and getItem returns the item so a caller can read it.
 */
package com.example.tvoytishen.shoprecalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class myOrderListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<orderListItem> objects;

    myOrderListAdapter(Context context, ArrayList<orderListItem> products) {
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
        // Position doubles as the id, so ids shift when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            // Inflates only when no recycled view is given; reused views keep their layout and
            // just get new text.
            view = lInflater.inflate(R.layout.itemorder, parent, false);
        }

        orderListItem p = (orderListItem) getItem(position);

        ((TextView) view.findViewById(R.id.ordername)).setText(p.ordername);

        return view;
    }
}
