/*
 * Fills a list table with one row per double array. Index 0 feeds the level column, indices 1 to 3
 * the sta, atk and def columns, and index 4 a percentage. A recycled row view is reused when
 * given, but its child views are looked up again on each call.
 */
package com.dalsania.ivcalcgo.screenshot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalsania.ivcalcgo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ScreenshotDetailAdapter extends ArrayAdapter<double[]> {
    ArrayList<double[]> summaries;
    Context context;
    private DecimalFormat levelFormat;
    DecimalFormat percentFormat = new DecimalFormat("0.0");

    public ScreenshotDetailAdapter(Context context, ArrayList<double[]> summaries) {
        super(context, R.layout.adapter_compare_summary_iv_listview, summaries);
        this.summaries = summaries;
        this.context = context;
        this.levelFormat = new DecimalFormat("0.0");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        if(convertView==null) {
            rowView = inflater.inflate(R.layout.adapter_compare_summary_iv_listview, parent, false);
        }else{
            rowView = convertView;
        }

        TextView level = (TextView) rowView.findViewById(R.id.table_display_iv_column1);
        TextView sta = (TextView) rowView.findViewById(R.id.table_display_iv_column_sta);
        TextView atk = (TextView) rowView.findViewById(R.id.table_display_iv_column_atk);
        TextView def = (TextView) rowView.findViewById(R.id.table_display_iv_column_def);
        TextView percent = (TextView) rowView.findViewById(R.id.table_display_iv_column5);


        double[] summary = this.getItem(position);

        // Values below 1 show a dash. Otherwise the stored value v is shown as (v + 1) / 2 to one
        // decimal, e.g. 39 becomes 20.0 and 40 becomes 20.5.
        if (summaries.get(position)[0] < 1) {
            level.setText("-");
        } else {
            level.setText(levelFormat.format((summary[0] + 1) / 2));
        }
        // The cast truncates toward zero, so a fractional 14.7 shows as 14.
        sta.setText(String.valueOf((int) summary[1]));
        atk.setText(String.valueOf((int) summary[2]));
        def.setText(String.valueOf((int) summary[3]));
        // One decimal place with a percent sign, e.g. 86.67 shows as 86.7%.
        percent.setText(percentFormat.format(summary[4]) + "%");

        return rowView;
    }
}
