/*
 * Shows one month as rows of week views, fills them with work items and passes day taps on to a
 * listener. initWorks stores the year and month, works out the grid of previous-, current- and
 * next-month days, and builds one WorkCalendarWeekView per seven cells. setWorks then hands the
 * same works array to every week, so initWorks must run first. Year, month and works are saved in
 * SavedState. On restore, the grid is rebuilt and the works are applied again.
 */
package com.zentetor.share.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WorkCalendarView extends LinearLayout implements WorkCalendarWeekView.WorkCalendarWeekListener {
    private LinearLayout weeksLayout;
    private int year;
    private int month;
    /**
     * Holds the last array given to setWorks or restored from saved state. It is null until then,
     * and getWorks returns an empty array in that case.
     */
    private WorkListItemResponse[] works;
    private List<WorkCalendarWeekView> weekViewList;
    private WorkCalendarListener listener;

    public void setWorkCalendarListener(WorkCalendarListener listener){
        this.listener = listener;
    }

    /**
     * No attribute set is passed here, so setTypeArray is not called and no background is set by
     * this class.
     */
    public WorkCalendarView(Context context) {
        super(context);
        initView();
    }

    public WorkCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    /**
     * defStyleAttr is used only when reading the styled attributes.
     */
    public WorkCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initView();
        getAttrs(attrs, defStyleAttr);
    }

    /**
     * Keeps only year, month and works; the week views are rebuilt from them on restore.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.year = this.year;
        savedState.month = this.month;
        savedState.works = this.works;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState. The week rows are
        // rebuilt from the saved year and month, then given the saved works, if any.
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.year = savedState.year;
        this.month = savedState.month;
        this.works = savedState.works;
        initWorks(year, month);
        if (this.works != null) {
            setWorks(this.works);
        }
    }

    @Override
    public void onWorkCalendarWeekDayClick(Calendar item) {
        if(listener != null){
            listener.onWorkCalendarDayClick(item);
        }
    }

    /**
     * weeksLayout is looked up after the inflated view is added, and getAttrs needs it, so
     * initView must run first in each constructor.
     */
    private void initView(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_calendar, this, false);
        addView(view);

        weeksLayout = findViewById(R.id.layout_weeks);
    }

    private void getAttrs(AttributeSet attrs){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WorkCalendarView);
        setTypeArray(typedArray);
    }

    private void getAttrs(AttributeSet attrs, int defStyle){
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WorkCalendarView, defStyle, 0);
        setTypeArray(typedArray);
    }

    /**
     * Uses colorPrimary when calendarBackground is not set. The TypedArray is recycled after the
     * read and must not be used after that.
     */
    private void setTypeArray(TypedArray typedArray){
        int backgroundResId = typedArray.getResourceId(R.styleable.WorkCalendarView_calendarBackground, R.color.colorPrimary);
        weeksLayout.setBackgroundResource(backgroundResId);

        typedArray.recycle();
    }

    public void setWorks(WorkListItemResponse[] works) {
        this.works = works;
        for(WorkCalendarWeekView weekView : weekViewList){
            weekView.setWork(works);
        }
    }

    public WorkListItemResponse[] getWorks(){
        if(works == null){
            return new WorkListItemResponse[0];
        } else{
            return works;
        }
    }

    /**
     * Rebuilds the rows for the given month and replaces any rows shown before. createCalendar
     * receives month - 1 for this month, month - 2 for the previous month and month for the next.
     */
    public void initWorks(int year, int month){
        this.year = year;
        this.month = month;
        Calendar calendar = FormatUtils.createCalendar(year, month - 1, 1);
        Calendar lastDay = FormatUtils.createCalendar(year, month - 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        int lastDateDayOfMonth = lastDay.get(Calendar.DAY_OF_MONTH);
        int startDateDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Example: a 31-day month starting on Wednesday (DAY_OF_WEEK 4) and ending on Friday (6)
        // gives gapDay 3, lastDayDayOfWeek 5, remainDay 1, cellsToMonthEnd 34 and dayCells 35,
        // which is five full weeks.
        int lastDayDayOfWeek = (lastDay.get(Calendar.DAY_OF_WEEK) - 1) % 6;
        int remainDay =  6 - lastDayDayOfWeek;
        int gapDay = startDateDayOfWeek - 1;
        int cellsToMonthEnd = lastDateDayOfMonth + gapDay;
        int dayCells = cellsToMonthEnd + remainDay;

        int nextMonthDay = 1;
        // first cell shows the previous month's day that starts the first week
        Calendar firstCellDay = (Calendar) calendar.clone();
        firstCellDay.add(Calendar.DAY_OF_MONTH, -gapDay);
        // Example: a month that starts on Wednesday after a 30-day month gives gapDay 3, so the
        // first cells show 28, 29 and 30, counting up from here.
        int preMonthDay = firstCellDay.get(Calendar.DAY_OF_MONTH);
        Calendar[] weekDays = null;
        boolean[] isThisMonthWeekDays = null;

        // cells: trailing days of the previous month, this month, then leading days of the next month
        weekViewList = new ArrayList<>();
        for(int i = 0; i < dayCells; i++){
            // Cells are filled left to right; i of 7 gives position 0, which starts a new pair of
            // arrays for the second week.
            int position = i % 7;
            if(position == 0){
                weekDays = new Calendar[7];
                isThisMonthWeekDays = new boolean[7];
            }

            if(i < gapDay){
                weekDays[position] = FormatUtils.createCalendar(year, month - 2, preMonthDay++);
                isThisMonthWeekDays[position] = false;
            } else if (i < cellsToMonthEnd) {
                // With gapDay 3, i of 3 gives day 1 of this month.
                weekDays[position] = FormatUtils.createCalendar(year, month - 1, i - gapDay + 1);
                isThisMonthWeekDays[position] = true;
            } else if (i < dayCells) {
                weekDays[position] = FormatUtils.createCalendar(year, month, nextMonthDay++);
                isThisMonthWeekDays[position] = false;
            }

            // A week view is made only when its seventh cell is filled, so the arrays it receives
            // are complete.
            if(position == 6){
                WorkCalendarWeekView weekView = new WorkCalendarWeekView(getContext());
                weekView.setWorkCalendarWeekListener(this);
                weekViewList.add(weekView);

                weekView.initWork(weekDays, isThisMonthWeekDays);
            }
        }

        weeksLayout.removeAllViews();
        for(WorkCalendarWeekView weekView : weekViewList){
            weeksLayout.addView(weekView);
            weekView.setWorkCalendarWeekListener(this);
        }
    }

    /**
     * Fields are read from the parcel in the same order that writeToParcel writes them: year,
     * month, then works.
     */
    private static class SavedState extends BaseSavedState{
        private int year;
        private int month;
        private WorkListItemResponse[] works;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            this.year = in.readInt();
            this.month = in.readInt();
            this.works = (WorkListItemResponse[])in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(year);
            dest.writeInt(month);
            // writeSerializable needs the works array and its items to be Serializable.
            dest.writeSerializable(works);
        }

        /**
         * Lets the framework rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public interface WorkCalendarListener {
        void onWorkCalendarDayClick(Calendar day);
    }
}
