/*
 * Shows a caller-built list of buttons in an adapter view. The count is the list's size, and each
 * position returns the stored Button itself, ignoring convertView, so the caller creates and
 * styles the buttons.
 */
package com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;

public class KrijoButonat extends BaseAdapter {

    Button btn;
    private Context mContext;
    String clickedTag = "";
    Krijo_Fjaline_Qe_e_Degjon krijo;
    ArrayList<Button> buttonat;
    int counter = 0;
    public KrijoButonat(Context mContext, ArrayList<Button> buttonat){
        this.mContext=mContext;
        this.buttonat = buttonat;
    }
    @Override
    public int getCount() {
        return buttonat.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the same instance on each call, so changes to a button appear the next time it
        // is drawn.
        btn = buttonat.get(position);
        return btn;
    }
}
