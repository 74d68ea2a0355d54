package com.zentetor.common;

import android.widget.NumberPicker;

/**
 * Binds a year and a month NumberPicker. Months are 1-based; years span DatePicker's default
 * range.
 */
public class MonthPicker {
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;

    public MonthPicker(NumberPicker yearPicker, NumberPicker monthPicker) {
        this.yearPicker = yearPicker;
        this.monthPicker = monthPicker;
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(2100);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
    }

    /**
     * The listener, which may be null, hears changes of either picker.
     */
    public void init(int year, int month, NumberPicker.OnValueChangeListener listener) {
        yearPicker.setValue(year);
        monthPicker.setValue(month);
        yearPicker.setOnValueChangedListener(listener);
        monthPicker.setOnValueChangedListener(listener);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    public int getMonth() {
        return monthPicker.getValue();
    }
}
