/*
 * Shows one log entry chosen by the row id passed in the launching Intent. It reads the entry
 * through LogDBFrontend and fills the text and image views from it. For sensor alarms it lets the
 * user flip the entry between alarm and false alarm. onCreate parses the id and calls
 * renderItemList, and the toggle listener edits the stored entry and calls renderItemList again.
 * The email button sends the date, time and event text that renderItemList put on screen. The
 * activity result stays RESULT_CANCELED unless the entry is edited.
 */
package dk.dradavik.epicare.mobile2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowLogActivity extends AppCompatActivity
{
	/**
	 * While this stays false, renderItemList hides the sensor address view whatever the entry
	 * holds.
	 */
	private static boolean showAddress = false;
	/**
	 * Row id of the entry to show; -1 means no id was supplied, and onCreate then closes the
	 * activity.
	 */
	long logEntry = -1;
	/**
	 * Result reported to the caller; the toggle listener changes it to RESULT_OK once the entry
	 * has been rewritten.
	 */
	int result = RESULT_CANCELED;
	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppInFocusService.setViewToFullscreen(this);

		super.onCreate(savedInstanceState);

		mContext = this;
		setContentView(R.layout.activity_show_log);
		// The result is set before anything else, so leaving without toggling reports
		// RESULT_CANCELED.
		setResult(result);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String rowID = extras.getString(getString(R.string.log_selected_entry_extra));
			if (rowID != null) {
				// Integer.parseInt throws NumberFormatException on text that is not a whole
				// number, so the extra must hold only digits.
				logEntry = Integer.parseInt(rowID);
			}
		}

		// A missing or negative id closes the screen before any view is filled or the database is
		// read.
		if (logEntry >= 0)
		{
			// Button bar
			((Button) findViewById(R.id.pref_log_email)).setOnClickListener(emailClickListener);
			renderItemList();
		}
		else
		{
			finish();
		}
	}

	private View.OnClickListener emailClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The mail body is read back from the views renderItemList filled, giving "date time:
			// event", e.g. "7/1/<year> 09:05:30 - 09:06:00: <event>".
			String mailText = ((TextView)findViewById(R.id.log_event_start_time_date)).getText().toString();

			TextView screenGrabber = (TextView) findViewById(R.id.log_event_start_time);
			mailText = mailText + " " + screenGrabber.getText().toString();

			screenGrabber = (TextView)findViewById(R.id.log_event_happened);
			mailText = mailText + ": " + screenGrabber.getText().toString();

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			// The subject is a fixed prefix followed by the text stored by
			// PreferencesSingleton.retrieve_sms_text.
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
			                     "Epi-Care free"+PreferencesSingleton.retrieve_sms_text(mContext));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailText);
			// A chooser lets the user pick which installed app sends the text/plain message.
			startActivity(Intent.createChooser(emailIntent, "Email..."));
		}
	};

	private View.OnClickListener closeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ShowLogActivity.this.setResult(3455);
			ShowLogActivity.this.finish();
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			ShowLogActivity.this.finish();
		}
	};

	private void renderItemList()
	{
		LogDBFrontend.LogContainer tempContainer;
		LogDBFrontend log = new LogDBFrontend(this);

		// Each render reads the row from the database afresh, so edits made by the toggle listener
		// show up.
		tempContainer = log.getSingleLogEntry(logEntry);

		TextView screenFiller = (TextView) findViewById(R.id.log_event_happened);
		// Fields of zero or one character count as empty, and their views are hidden.
		if (tempContainer.event.length() > 1)
		{
			screenFiller.setText(tempContainer.event);
			ImageView backgroundImg = (ImageView) findViewById(R.id.log_event_img);
			// The picture is chosen by exact match against localized resource strings, so stored
			// event text must equal one of them; any other event hides the image.
			if (tempContainer.event.equals(getString(R.string.log_alarm_acknowledged)))
				backgroundImg.setImageResource(R.drawable.alarmbellreceived);
			else if (tempContainer.event.equals(getString(R.string.background_alarm_no_ans)))
			{
				backgroundImg.setImageResource(R.drawable.alarmbellnotreceived);
			}
			else if (tempContainer.event.equals(getString(R.string.log_sensor_alarm)))
			{
				backgroundImg.setImageResource(R.drawable.alarmbell);
			}
			else if (tempContainer.event.equals(getString(R.string.log_sensor_false_alarm)))
			{
				backgroundImg.setImageResource(R.drawable.alarmbell);
			}
			else if (tempContainer.event.equals(getString(R.string.log_alarm_cancel)))
			{
				backgroundImg.setImageResource(R.drawable.alarmbell);
			}
			else if (tempContainer.event.equals(getString(R.string.log_sensor_attached)))
			{
				backgroundImg.setImageResource(R.drawable.newsensor);
			}
			else if (tempContainer.event.equals(getString(R.string.log_low_batt)))
			{
				// A low battery entry shows the sensor picture only when its information text is
				// the sensor string; every other source gets the phone picture.
				if (tempContainer.eventInformation.equals(getString(R.string.log_sensor)))
				{
					backgroundImg.setImageResource(R.drawable.sensorlowbatt);
				}
				else
				{
					backgroundImg.setImageResource(R.drawable.phonelowbatt);
				}
			}
			else if (tempContainer.event.equals(getString(R.string.log_service_start)))
			{
				backgroundImg.setImageResource(R.drawable.servicestarted);
			}
			else if (tempContainer.event.equals(getString(R.string.log_service_stop)))
			{
				backgroundImg.setImageResource(R.drawable.servicestopped);
			}
			else if (tempContainer.event.equals(getString(R.string.log_sensor_connected)) ||
					 tempContainer.event.equals(getString(R.string.log_sensor_charging)))
			{
				backgroundImg.setImageResource(R.drawable.eventsensorconnect);
			}
			else if (tempContainer.event.equals(getString(R.string.log_sensor_disconnected)))
			{
				backgroundImg.setImageResource(R.drawable.sensordisconnect);
			}
			else if (tempContainer.event.equals(getString(R.string.log_sens_error)))
			{
				backgroundImg.setImageResource(R.drawable.sensorerror);
			}
			else if (tempContainer.event.equals(getString(R.string.log_primary_changed)))
			{
				backgroundImg.setImageResource(R.drawable.servicestarted);
			}
			else if (tempContainer.event.equals(getString(R.string.log_backup_changed)))
			{
				backgroundImg.setImageResource(R.drawable.servicestarted);
			}
			else
				backgroundImg.setVisibility(View.INVISIBLE);

		}
		else
			screenFiller.setVisibility(View.GONE);

		screenFiller = (TextView) findViewById(R.id.log_event_information_info);
		// The header is filled only when information exists; otherwise both header and body are
		// hidden.
		if (tempContainer.eventInformation.length() > 1)
		{
			screenFiller.setText(tempContainer.eventInformation);
			screenFiller = (TextView) findViewById(R.id.log_event_information_header);
			screenFiller.setText(getString(R.string.event_info_header));
		}
		else
		{
			screenFiller.setVisibility(View.GONE);
			screenFiller = (TextView) findViewById(R.id.log_event_information_header);
			screenFiller.setVisibility(View.GONE);
		}

		screenFiller = (TextView) findViewById(R.id.log_event_sensor_addr);
		// The address is shown only when it is longer than one character and showAddress is true.
		if ((tempContainer.sensorAddress.length() > 1)&&(showAddress))
			screenFiller.setText(tempContainer.sensorAddress);
		else
			screenFiller.setVisibility(View.GONE);


		Time tempTime = new Time();
		String tempString = new String();
		if (tempContainer.startTime.length() > 1)
		{
			tempTime.parse(tempContainer.startTime);
			screenFiller = (TextView) findViewById(R.id.log_event_start_time_date);
			// Time.month counts from 0, hence the +1: monthDay 7 and month 0 give "7/1/<year>".
			tempString = Integer.toString(tempTime.monthDay) + "/" + Integer.
					toString(tempTime.month + 1) + "/" + Integer.toString(tempTime.year);
			if (tempString.length() > 1)
			{
				// The end date is appended only when it falls on another day than the start,
				// giving "start - end".
				if (tempContainer.endTime.length() > 1)
				{
					tempTime.parse(tempContainer.endTime);
					String end = Integer.toString(tempTime.monthDay) + "/" + Integer.
							toString(tempTime.month + 1) + "/" + Integer.toString(tempTime.year);
					if (!end.equals(tempString))
						tempString = tempString + " - " + end;
				}
				screenFiller.setText(tempString);
			}
			else
				screenFiller.setVisibility(View.GONE);

			// tempTime may hold the end time at this point, so the start is parsed again before
			// the clock time is built.
			tempTime.parse(tempContainer.startTime);
			tempString = "";
			// Each part is zero-padded to two digits, so hour 9, minute 5, second 30 gives
			// "09:05:30".
			if (tempTime.hour < 10)
				tempString += "0";
			tempString += Integer.toString(tempTime.hour) + ":";
			if (tempTime.minute < 10)
				tempString += "0";
			tempString += Integer.toString(tempTime.minute) + ":";
			if (tempTime.second < 10)
				tempString += "0";
			tempString += Integer.toString(tempTime.second);
			screenFiller = (TextView) findViewById(R.id.log_event_start_time);
			if (tempString.length() > 1)
			{
				// Unlike the date, the end time is always appended when an end time exists, even
				// on the same day.
				if (tempContainer.endTime.length() > 1)
				{
					tempTime.parse(tempContainer.endTime);
					tempString += " - ";
					if (tempTime.hour < 10)
						tempString += "0";
					tempString += Integer.toString(tempTime.hour) + ":";
					if (tempTime.minute < 10)
						tempString += "0";
					tempString += Integer.toString(tempTime.minute) + ":";
					if (tempTime.second < 10)
						tempString += "0";
					tempString += Integer.toString(tempTime.second);
				}
				screenFiller.setText(tempString);
			}
			else
				screenFiller.setVisibility(View.GONE);
		}
		else
		{
			screenFiller = (TextView) findViewById(R.id.log_event_start_time_date);
			screenFiller.setVisibility(View.GONE);
			screenFiller = (TextView) findViewById(R.id.log_event_start_time);
			screenFiller.setVisibility(View.GONE);
		}
		Button trueFalseToggle = (Button) findViewById(R.id.log_switch_alarm);
		// The toggle appears only for alarm and false-alarm entries; its label tells the listener
		// which way to flip.
		if (tempContainer.event.equals(getString(R.string.log_sensor_alarm)))
		{
			trueFalseToggle.setText(getString(R.string.log_mark_as_false));
			trueFalseToggle.setOnClickListener(switchAlarmClickListener);
		}
		else if (tempContainer.event.equals(getString(R.string.log_sensor_false_alarm)))
		{
			trueFalseToggle.setText(getString(R.string.log_mark_as_true));
			trueFalseToggle.setOnClickListener(switchAlarmClickListener);
		}
		else
		{
			trueFalseToggle.setVisibility(View.GONE);
		}
	}//renderItemList

	private View.OnClickListener switchAlarmClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Button trueFalseToggle = (Button) findViewById(R.id.log_switch_alarm);
			// The direction comes from the button label: "mark as false" rewrites the event to the
			// false-alarm string, "mark as true" rewrites it to the alarm string.
			if (getString(R.string.log_mark_as_false).equals(trueFalseToggle.getText()))
			{
				result = RESULT_OK;
				setResult(result);

				LogDBFrontend log = new LogDBFrontend(mContext);
				log.editEntry(logEntry, getString(R.string.log_sensor_false_alarm), null);
				// Rerender
				renderItemList();
			}
			else if (getString(R.string.log_mark_as_true).equals(trueFalseToggle.getText()))
			{
				result = RESULT_OK;
				setResult(result);
				LogDBFrontend log = new LogDBFrontend(mContext);
				log.editEntry(logEntry, getString(R.string.log_sensor_alarm), null);
				// Rerender
				renderItemList();
			}
		}
	};
}//class
