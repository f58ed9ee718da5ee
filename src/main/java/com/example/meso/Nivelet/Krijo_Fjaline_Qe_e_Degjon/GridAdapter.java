/*
 * Backs a grid with one button per word, all created up front in the constructor and stored in
 * buttonat, so each position always returns the same Button. Buttons start transparent and carry
 * their word as a tag. getView shows a button's word and makes it opaque only when that tag equals
 * clickedTag, ignoring case.
 */
package com.example.meso.Nivelet.Krijo_Fjaline_Qe_e_Degjon;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.meso.R;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {

    Button btn;
    private Context mContext;
    ArrayList<String> fjalet;
    boolean changeColor;
    int clickedPosition;
    String clickedTag = "";
    Krijo_Fjaline_Qe_e_Degjon krijo;
    ArrayList<Button> buttonat;
    int counter = 0;
    public GridAdapter(Context mContext, ArrayList<String> fjalet, boolean changeColor, int clickedPosition) {
        this.mContext=mContext;
        this.fjalet=fjalet;
        this.changeColor=changeColor;
        this.clickedPosition=clickedPosition;
        krijo = new Krijo_Fjaline_Qe_e_Degjon();
        buttonat = new ArrayList<>();


        // One params object is shared by every button: full width, 30dp tall, with 5dp side
        // margins.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);



        param.height=convertDpToPx(30);
        param.leftMargin=convertDpToPx(5);
        param.rightMargin=convertDpToPx(5);


        for (int i = 0; i <fjalet.size() ; i++) {

            Button button = new Button(mContext);
            // Hidden until getView reveals it; the button's text is not set here either.
            button.setAlpha(0f);
            button.setTag(fjalet.get(i));
            button.setLayoutParams(param);
            button.setPadding(5,2,5,2);
            button.setBackgroundResource(R.drawable.aaa_krijo_fjaline_text_background);

            

            buttonat.add(button);
        }
    }

    @Override
    public int getCount() {
        return fjalet.size();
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
        btn = buttonat.get(position);


        // Once revealed, a button stays visible, since nothing here sets its alpha back to 0.
        if(clickedTag.equalsIgnoreCase(btn.getTag().toString())){
            btn.setText(clickedTag);
            btn.setAlpha(1f);
        }
        return btn;
    }

    /**
     * Converts dp to pixels using the context's display density, truncating toward zero.
     */
    public int convertDpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }


}
