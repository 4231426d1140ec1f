package com.renlalio.cloudlibrary.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.renlalio.cloudlibrary.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Button widget providing platform for selecting date and time, by showing pop-up
 * dialog window.
 *
 */
public class DateTimePicker extends Button {
	protected static final int DEFAULT_VALUE = 0;
	/** Local time stored in picker */
	private Date date = new Date();
	/** Initial value of local time */
	private Date originalDate = null;
	/** Dialog string field which displays local time */
	private EditText textField = null;
	/** Dialog data picker control */
	private DatePicker datePicker = null;
	/** Dialog time picker control */
	private TimePicker timePicker = null;
	private Context context;

	/**
	 * Creates a new DateTimePicker object by inflating from XML.
	 *
	 * @param context the application's environment.
	 * @param attrs The attributes of the XML tag that is inflating the text view.
	 */
	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
	}

	/**
	 * Present a dialog window to customize the date and time of this picker
	 */
	public void showPicker() {
		// Snapshot for Cancel. A copy is required because the time listener changes date in place,
		// so without it Cancel would keep those edits.
		originalDate = (Date) date.clone();
		LayoutInflater inflater = (LayoutInflater)
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customizedView = inflater.inflate(R.layout.date_time_dialog, null);
		datePicker = (DatePicker) customizedView.findViewById(R.id.control_date);
	    timePicker = (TimePicker) customizedView.findViewById(R.id.control_time);
	    textField = (EditText) customizedView.findViewById(R.id.control_text);
		String stime = Settings.System.getString(context.getContentResolver(),
			Settings.System.TIME_12_24);
	    // The system setting may be unset. Only the value "24" selects the 24-hour view; null and
	    // anything else use 12-hour.
	    if (stime == null) {
	    	timePicker.setIs24HourView(false);
	    } else if (stime.equals("24")) {
	    	timePicker.setIs24HourView(true);
	    } else {
	    	timePicker.setIs24HourView(false);
	    }
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(customizedView);
		builder.setTitle(R.string.date_time_title);
		// Holds the date fields chosen in the date picker. date is rebuilt from it on every date
		// change.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		textField.setText(Utils.formatLocalDateTime(getContext(), date));
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
				// monthOfYear is zero-based, as DatePicker supplies it and Calendar expects it.
				calendar.setTime(date);
				calendar.set(year, monthOfYear, dayOfMonth);
				date = calendar.getTime();
				textField.setText(Utils.formatLocalDateTime(getContext(), date));
			}
		});
		timePicker.setCurrentHour(date.getHours());
		timePicker.setCurrentMinute(date.getMinutes());
	    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	            date.setHours(hourOfDay);
	            date.setMinutes(minute);
	            textField.setText(Utils.formatLocalDateTime(getContext(), date));
            }
        });
	    builder.setPositiveButton(android.R.string.ok,
    		new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    datePicker.clearFocus();
                    timePicker.clearFocus();
                    // Passing null keeps the date edited in the dialog and only refreshes the
                    // button text.
                    setDate(null);
                }
            });
	    builder.setNeutralButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// Restores the snapshot taken when the dialog opened.
                	date = originalDate;
                	setDate(null);
                }
            });
	    builder.show();
	}

	/**
	 * Get the current value
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Set the value and change the view
	 */
	public void setDate(Date cursor) {
		// A null cursor leaves the stored date unchanged and just redraws the text.
		if (cursor != null) {
			date = cursor;
		}
		setText(Utils.formatLocalDateTime(getContext(), date));
	}

}
