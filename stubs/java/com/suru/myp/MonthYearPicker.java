/*
 * Stand-in for the month-year picker library com.suru.myp, which no registry here serves: a
 * dialog with a month picker (1-12) and a year picker (this year and the next twenty), written
 * from the calls that AcquistaFragment makes.
 */
package com.suru.myp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class MonthYearPicker {

    private final Activity activity;
    private AlertDialog dialog;
    private NumberPicker month, year;

    public MonthYearPicker(Activity activity) {
        this.activity = activity;
    }

    public void build(DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        Calendar now = Calendar.getInstance();
        month = picker(1, 12, now.get(Calendar.MONTH) + 1);
        year = picker(now.get(Calendar.YEAR), now.get(Calendar.YEAR) + 20, now.get(Calendar.YEAR));
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(month);
        layout.addView(year);
        dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .create();
    }

    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    public void show() {
        dialog.show();
    }

    public int getSelectedMonth() {
        return month.getValue();
    }

    public int getSelectedYear() {
        return year.getValue();
    }
}
