/*
 * A custom Android view that shows one week as seven clickable day cells plus stacked rows of work
 * bars spanning the days each work covers. The caller supplies the seven days with initWork and
 * the works with setWork. setWork turns each work into a WorkInfo with inclusive day indices, then
 * packs them greedily into rows with makeWorkLine. Each row is a horizontal LinearLayout whose
 * children are weighted by the number of days they span. The days, enable flags and works are kept
 * in fields so onSaveInstanceState and onRestoreInstanceState can rebuild the same display.
 */
package com.zentetor.share.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.api.response.WorkListItemResponse;
import com.zentetor.common.FormatUtils;
import com.zentetor.common.R;
import com.zentetor.share.util.ControlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Day clicks are reported to the registered WorkCalendarWeekListener with the Calendar of the
 * clicked day.
 */
public class WorkCalendarWeekView extends LinearLayout implements View.OnClickListener {
    private WorkCalendarWeekListener listener;
	private View sundayView;
	private View mondayView;
	private View tuesdayView;
	private View wednesdayView;
	private View thursdayView;
	private View fridayView;
	private View saturdayView;
	private TextView sundayText;
	private TextView mondayText;
	private TextView tuesdayText;
	private TextView wednesdayText;
	private TextView thursdayText;
	private TextView fridayText;
	private TextView saturdayText;
	private LinearLayout workLayout;
	/**
	 * Index 0 is Sunday through 6 Saturday, matching the day views and texts; it is null until
	 * initWork or a restore sets it.
	 */
	private Calendar[] weekdays;
	/**
	 * Parallel to weekdays; a false entry only dims that day's number, and the day stays
	 * clickable.
	 */
	private boolean[] weekdayEnables;
	/**
	 * Last array passed to setWork, kept so the work rows can be rebuilt after a restore.
	 */
	private WorkListItemResponse[] works;

    public void setWorkCalendarWeekListener(WorkCalendarWeekListener listener) {
        this.listener = listener;
    }

	public WorkCalendarWeekView(Context context) {
		super(context);
		this.initView();
	}

	public WorkCalendarWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView();
		this.getAttrs(attrs);
	}

	public WorkCalendarWeekView(Context context, AttributeSet attrs, int style) {
		super(context, attrs);
		this.initView();
		this.getAttrs(attrs, style);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		SavedState state = new SavedState(parcelable);
		state.weekdays = this.weekdays;
		state.weekdayEnables = this.weekdayEnables;
		state.works = this.works;
		return (state);
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState of this class; any other
		// Parcelable throws ClassCastException.
		SavedState savedState = (SavedState) state;
		Parcelable parcelable = savedState.getSuperState();
		super.onRestoreInstanceState(parcelable);
		this.weekdays = savedState.weekdays;
		this.weekdayEnables = savedState.weekdayEnables;
		this.works = savedState.works;
		// initWork must run before setWork because createWorkInfo reads this.weekdays. A row saved
		// before initWork or setWork had run has nothing of that to rebuild.
		if (this.weekdays != null)
			this.initWork(this.weekdays, this.weekdayEnables);
		if (this.works != null)
			this.setWork(this.works);
	}

	@Override
	public void onClick(final View v) {
        // Views that are not one of the seven day cells leave calendar null, so nothing is
        // reported.
        Calendar calendar = null;
        if (v == this.sundayView)
            calendar = this.weekdays[0];
        else if (v == this.mondayView)
            calendar = this.weekdays[1];
        else if (v == this.tuesdayView)
            calendar = this.weekdays[2];
        else if (v == this.wednesdayView)
            calendar = this.weekdays[3];
        else if (v == this.thursdayView)
            calendar = this.weekdays[4];
        else if (v == this.fridayView)
            calendar = this.weekdays[5];
        else if (v == this.saturdayView)
            calendar = this.weekdays[6];
        if (calendar != null && this.listener != null)
            this.listener.onWorkCalendarWeekDayClick(calendar);
    }

	private void initView() {
        // The inflated root is added by hand because inflate is called with attachToRoot false;
        // the findViewById calls below then search through it.
        View root = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_calendar_week, this, false);
        this.addView(root);

        this.sundayView = this.findViewById(R.id.view_sunday);
        this.mondayView = this.findViewById(R.id.view_monday);
        this.tuesdayView = this.findViewById(R.id.view_tuesday);
        this.wednesdayView = this.findViewById(R.id.view_wednesday);
        this.thursdayView = this.findViewById(R.id.view_thursday);
        this.fridayView = this.findViewById(R.id.view_friday);
        this.saturdayView = this.findViewById(R.id.view_saturday);

		this.sundayText = this.findViewById(R.id.text_sunday);
        this.mondayText = this.findViewById(R.id.text_monday);
        this.tuesdayText = this.findViewById(R.id.text_tuesday);
        this.wednesdayText = this.findViewById(R.id.text_wednesday);
        this.thursdayText = this.findViewById(R.id.text_thursday);
        this.fridayText = this.findViewById(R.id.text_friday);
        this.saturdayText = this.findViewById(R.id.text_saturday);

        this.workLayout = this.findViewById(R.id.layout_work);

		this.sundayView.setOnClickListener(this);
		this.mondayView.setOnClickListener(this);
        this.tuesdayView.setOnClickListener(this);
        this.wednesdayView.setOnClickListener(this);
        this.thursdayView.setOnClickListener(this);
        this.fridayView.setOnClickListener(this);
        this.saturdayView.setOnClickListener(this);
    }

	private void getAttrs(AttributeSet attrs) {
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.WorkCalendarView);
        this.setTypeArray(typedArray);
	}

	private void getAttrs(AttributeSet attrs, int defStyle) {
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.WorkCalendarView, defStyle, 0);
		this.setTypeArray(typedArray);
	}

	/**
	 * Falls back to colorPrimary when the attribute is unset, and recycles the TypedArray, so it
	 * must not be read after this call.
	 */
	private void setTypeArray(TypedArray typedArray) {
        int background = typedArray.getResourceId(R.styleable.WorkCalendarWeekView_calendarWeekBackground, R.color.colorPrimary);
        this.workLayout.setBackgroundResource(background);
        typedArray.recycle();
    }

	/**
	 * Both arrays must hold at least seven entries, since indices 0 to 6 are read without checks.
	 * The arrays are stored as given, so later changes by the caller show up in clicks and in work
	 * placement.
	 */
	public void initWork(final Calendar[] weekdays, final boolean[] weekdayEnables) {
		this.weekdays = weekdays;
		this.weekdayEnables = weekdayEnables;
		this.sundayText.setText(String.valueOf(this.weekdays[0].get(Calendar.DAY_OF_MONTH)));
        this.sundayText.setAlpha(this.weekdayEnables[0] ? 1.f : 0.3f);
        this.mondayText.setText(String.valueOf(this.weekdays[1].get(Calendar.DAY_OF_MONTH)));
        this.mondayText.setAlpha(this.weekdayEnables[1] ? 1.f : 0.3f);
        this.tuesdayText.setText(String.valueOf(this.weekdays[2].get(Calendar.DAY_OF_MONTH)));
        this.tuesdayText.setAlpha(this.weekdayEnables[2] ? 1.f : 0.3f);
        this.wednesdayText.setText(String.valueOf(this.weekdays[3].get(Calendar.DAY_OF_MONTH)));
        this.wednesdayText.setAlpha(this.weekdayEnables[3] ? 1.f : 0.3f);
        this.thursdayText.setText(String.valueOf(this.weekdays[4].get(Calendar.DAY_OF_MONTH)));
        this.thursdayText.setAlpha(this.weekdayEnables[4] ? 1.f : 0.3f);
        this.fridayText.setText(String.valueOf(this.weekdays[5].get(Calendar.DAY_OF_MONTH)));
        this.fridayText.setAlpha(this.weekdayEnables[5] ? 1.f : 0.3f);
        this.saturdayText.setText(String.valueOf(this.weekdays[6].get(Calendar.DAY_OF_MONTH)));
        this.saturdayText.setAlpha(this.weekdayEnables[6] ? 1.f : 0.3f);
        // Highlighting is decided now from the current date, so it does not move to the next day
        // until initWork runs again.
        this.sundayView.setBackgroundResource(this.getBackgroundResId(this.weekdays[0]));
        this.mondayView.setBackgroundResource(this.getBackgroundResId(this.weekdays[1]));
        this.tuesdayView.setBackgroundResource(this.getBackgroundResId(this.weekdays[2]));
        this.wednesdayView.setBackgroundResource(this.getBackgroundResId(this.weekdays[3]));
        this.thursdayView.setBackgroundResource(this.getBackgroundResId(this.weekdays[4]));
        this.fridayView.setBackgroundResource(this.getBackgroundResId(this.weekdays[5]));
        this.saturdayView.setBackgroundResource(this.getBackgroundResId(this.weekdays[6]));
    }

    /**
     * Only year, month and day of month are compared, so time of day and time zone fields are
     * ignored; a day equal to the current date gets the selected divider.
     */
    private int getBackgroundResId(Calendar day) {
        int backgroundResId = 0;
        Calendar now = Calendar.getInstance();
        boolean isSelectedDay = now.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
                                now.get(Calendar.MONTH) == day.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == day.get(Calendar.DAY_OF_MONTH);
        if (isSelectedDay)
            backgroundResId = R.drawable.bg_item_divider_vertical_selected;
        else
            backgroundResId = R.drawable.bg_item_divider_vertical;
        return backgroundResId;
    }

	public void setWork(final WorkListItemResponse[] works) {
		this.works = works;
        List<WorkInfo> infos = new ArrayList<>();
        // A null works array throws here; works outside this week are dropped because
        // createWorkInfo returns null for them.
        for (WorkListItemResponse work : this.works) {
            WorkInfo info = this.createWorkInfo(work);
            if (info != null)
                infos.add(info);
        }
        List<List<WorkInfo>> totalInfos = new ArrayList<>();
        {
            // Each makeWorkLine call places at least one remaining work, the one with the smallest
            // beginIndex, because positions before it hold no work starting there and advance one
            // at a time. So removeAll always shrinks the list and the loop ends. Rest entries are
            // new objects and are never in infos.
            while (infos.size() > 0) {
                List<WorkInfo> workInfos = this.makeWorkLine(infos);
                totalInfos.add(workInfos);
                infos.removeAll(workInfos);
            }
        }
		// Old rows are cleared first, so repeated setWork calls replace the rows instead of
		// appending to them.
		this.workLayout.removeAllViews();
        for (List<WorkInfo> workInfos : totalInfos) {
            LinearLayout layout = new LinearLayout(this.getContext());
            layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            this.workLayout.addView(layout);
            for (WorkInfo workInfo : workInfos) {
                // Weight is the inclusive span in days, for example beginIndex 1 to endIndex 3
                // gives weight 3, so each row's weights add up to 7.
                if (workInfo.work == null)
                    this.createRest(layout, workInfo.endIndex - workInfo.beginIndex + 1);
                else
                    this.createWork(layout, workInfo.endIndex - workInfo.beginIndex + 1, workInfo.work);
            }
        }
	}

	// weekdays, work 로 beginIndex, endIndex 등을 생성
    private WorkInfo createWorkInfo(WorkListItemResponse work) {
        // Task라면 startDate 와 endDate 를 같게 처리
        Calendar startCalendar = FormatUtils.createCalendar(work.StartDate);
        Calendar endCalendar = FormatUtils.createCalendar(work.EndDate);
        if (TextUtils.equals(work.WorkType, WorkListItemResponse.TYPE_TASK))
            startCalendar = endCalendar;

        // weekdays 와 비교해서 startIndex 와 endIndex 를 구함
        int startIndex = -1;
        int endIndex = -1;
        // The yyyyMMdd strings have fixed-width digits, so string order matches date order. A work
        // that starts before the week and ends on its Tuesday matches positions 0 to 2, giving
        // begin 0 and end 2. The first match sets startIndex and the last one sets endIndex.
        for (int position = 0; position < 7; position++) {
            Calendar day = this.weekdays[position];
            String startDay = FormatUtils.date2string(startCalendar.getTime(), "yyyyMMdd");
            String endDay = FormatUtils.date2string(endCalendar.getTime(), "yyyyMMdd");
            String date = FormatUtils.date2string(day.getTime(), "yyyyMMdd");
            if (startDay.compareTo(date) <= 0 && endDay.compareTo(date) >= 0) {
                if (startIndex == -1)
                    startIndex = position;
                endIndex = position;
            }
        }
        if (startIndex >= 0 && endIndex >= 0)
            return new WorkInfo(work, startIndex, endIndex);
        else
            return null;
    }

    /**
     * Builds one row covering positions 0 to 6. At each position it takes the first listed work
     * starting there and jumps past its end. Otherwise it extends a trailing gap or opens a new
     * one. With A 0-2, B 1-3 and C 4-6, the first row is A, gap 3-3, C. The second row is gap 0-0,
     * B, gap 4-6.
     */
    private List<WorkInfo> makeWorkLine(List<WorkInfo> works) {
        List<WorkInfo> infos = new ArrayList<>();
        int position = 0;
        while (position <= 6) {
            WorkInfo findInfo = null;
            Iterator<WorkInfo> iterator = works.iterator();
            while (iterator.hasNext()) {
                WorkInfo work = iterator.next();
                if (work.beginIndex == position) {
                    findInfo = work;
                    break;
                }
            }
            if (findInfo == null) {
                int index = infos.size();
                if (index > 0) {
                    index--;
                    WorkInfo rest = infos.get(index);
                    // Only a gap that is the last entry is widened, so adjacent empty days merge
                    // into one spacer instead of several.
                    if (rest.work == null)
                        rest.endIndex = position;
                    else
                        infos.add(new WorkInfo(null, position, position));
                }
                else
                    infos.add(new WorkInfo(null, position, position));
                position++;
            }
            else {
                infos.add(findInfo);
                position = findInfo.endIndex + 1;
            }
        }
        return infos;
    }

	private void createWork(LinearLayout layout, int weight, WorkListItemResponse work) {
		// The work's text view is built through a themed context, so its look comes from the
		// textCalendarWork style.
		ContextThemeWrapper wrapper = new ContextThemeWrapper(this.getContext(), R.style.textCalendarWork);
		TextView textView = new TextView(wrapper);
		ControlUtils.fillWorkTitle(this.getContext(), textView, work, Color.WHITE);
		layout.addView(textView);
		// Zero width with a weight lets the row split its width in proportion to the days spanned.
		textView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        if (!TextUtils.isEmpty(work.Color)) {
            int color = ControlUtils.getColor(work.Color);
            // With DST_OVER the colour is painted behind the existing background drawable. A
            // colour equal to white, or an empty Color string, leaves the background as the style
            // gives it.
            if (color != Color.WHITE) {
                PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.DST_OVER);
                textView.getBackground().setColorFilter(filter);
            }
        }
	}

	private void createRest(LinearLayout layout, int weight) {
		View view = new View(this.getContext());
		layout.addView(view);
		// A one-pixel-high empty view that only takes up the width of the days it spans.
		view.setLayoutParams(new LinearLayout.LayoutParams(0, 1, weight));
	}

	private static class SavedState extends BaseSavedState {
		/**
		 * The Parcelable contract needs this static creator to rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		private Calendar[] weekdays;
		private boolean[] weekdayEnables;
		private WorkListItemResponse[] works;
		SavedState(final Parcelable superState) {
			super(superState);
		}
		/**
		 * Fields are read in the same order writeToParcel writes them; the two must stay in step.
		 */
		private SavedState(final Parcel in) {
			super(in);
			this.weekdays = (Calendar[])in.readSerializable();
			this.weekdayEnables = (boolean[])in.readSerializable();
			this.works = (WorkListItemResponse[])in.readSerializable();
		}
		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			// 항상 배열 객체는 Serializable로 처리되야 한다.
			out.writeSerializable(this.weekdays);
			out.writeSerializable(this.weekdayEnables);
			// Java serialization needs every WorkListItemResponse element to be serializable, or
			// writing the state fails.
			out.writeSerializable(this.works);
		}
	}

	/**
	 * A null work marks an empty gap. beginIndex and endIndex are inclusive day positions from 0
	 * to 6, and makeWorkLine widens a gap by changing its endIndex.
	 */
	class WorkInfo {
        public WorkListItemResponse work;
        public int beginIndex;
        public int endIndex;
        public WorkInfo(WorkListItemResponse work, int beginIndex, int endIndex) {
            this.work = work;
            this.beginIndex = beginIndex;
            this.endIndex = endIndex;
        }
    }

    public interface WorkCalendarWeekListener {
        /**
         * Receives the same Calendar instance stored in weekdays, not a copy.
         */
        void onWorkCalendarWeekDayClick(Calendar day);
    }
}
