package com.zentetor.share.base;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Hour and minute travel in the arguments Bundle, and the listener is kept in a field.
 */
public class TimePickerDialogFragment extends BaseDialogFragment {
    private static final String ARG_HOUR = "ARG_HOUR";
    private static final String ARG_MIN = "ARG_MIN";

    private TimePickerDialog.OnTimeSetListener listener;

    public static TimePickerDialogFragment newInstance(int hour, int min, @NonNull TimePickerDialog.OnTimeSetListener listener) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MIN, min);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its listener (kept only in a field), so it closes.
        if (listener == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key reads as 0, which gives 00:00.
        int hour = getArguments().getInt(ARG_HOUR);
        int min = getArguments().getInt(ARG_MIN);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getContext(), listener, hour, min, true);
    }
}
