/*
 * Lets the user choose how many dial attempts an alarm makes. The screen also shows a per-attempt
 * duration worked out from that count. A SeekBar whose progress is the count minus one drives both
 * numbers on screen. The value is written to PreferencesSingleton only by the save button, and the
 * result tells the caller whether it changed. Back leaves without saving.
 */
package dk.dradavik.epicare.mobile2;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class Telecare24Adaptation extends AppCompatActivity
{
	Context cont = null;

	private View.OnClickListener closeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Telecare24Adaptation.this.setResult(3455);
			Telecare24Adaptation.this.finish();
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Telecare24Adaptation.this.setResult(AppCompatActivity.RESULT_OK);
			Telecare24Adaptation.this.finish();
		}
	};

	// Listener that just saves the selected values
	private View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			boolean refreshNeeded = false;

			SeekBar seekBar = (SeekBar)Telecare24Adaptation.this.findViewById(R.id.pref_alarm_att_seekbar);
			// Progress starts at 0, so progress 0 means one attempt.
			int newTimes = seekBar.getProgress();
			newTimes += 1;
			// Only a changed value is stored, and only then does the caller receive RESULT_OK.
			if (newTimes != PreferencesSingleton.retrieve_dial_attempts(cont))
			{
				refreshNeeded = true;
				PreferencesSingleton.store_dial_attempts(newTimes, cont);
			}
			if (refreshNeeded == true)
			{
				setResult(AppCompatActivity.RESULT_OK);
			}
			else
			{
				setResult(AppCompatActivity.RESULT_CANCELED);
			}
			finish();
		}
	};

	// Listener that handles the nr of times to call
	private SeekBar.OnSeekBarChangeListener dialAttChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Update the displayed text
			TextView numbers = (TextView) findViewById(R.id.pref_serv_att_number);
			// Same offset as at save: progress 2 is shown as 3 attempts.
			int attempts = progress;
			attempts += 1;
			numbers.setText(Integer.toString(attempts));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Update time calculation
			int attempts = seekBar.getProgress();

			attempts += 1;
			TextView numbers = (TextView) findViewById(R.id.pref_serv_dur_number);
			// Integer division of one minute by the count: 3 attempts give 60000/3/1000 = 20, and
			// 7 attempts give 8571/1000 = 8.
			int time = 60000 / attempts / 1000;
			numbers.setText(Integer.toString(time) + " " + getString(R.string.pref_call_seconds));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Hide title description
		AppInFocusService.setViewToFullscreen(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_telecare_adapt);

		cont = this;

		/* Button bar */
		// Save button press
		((Button) findViewById(R.id.pref_call_save_settings)).setOnClickListener(saveClickListener);
		// Attempts
		SeekBar sb = (SeekBar) findViewById(R.id.pref_alarm_att_seekbar);
		// Reverses the offset so the stored count is shown: 3 stored attempts put the bar at
		// progress 2.
		sb.setProgress(PreferencesSingleton.retrieve_dial_attempts(cont)-1);
		sb.setOnSeekBarChangeListener(dialAttChangeListener);

		TextView numbers = (TextView) findViewById(R.id.pref_serv_att_number);
		numbers.setText(Integer.toString(PreferencesSingleton.retrieve_dial_attempts(cont)));
		numbers = (TextView) findViewById(R.id.pref_serv_dur_number);
		int time = 60000 /
				PreferencesSingleton.retrieve_dial_attempts(cont) / 1000;
		numbers.setText(Integer.toString(time) + " " + getString(R.string.pref_call_seconds));
	}

	@Override
	public void onBackPressed()
	{
		// Back does not store the slider value; the toast tells the user so before the default
		// back handling runs.
		Toast.makeText(cont, R.string.pref_not_saved, Toast.LENGTH_LONG).show();
		super.onBackPressed();
	}



}
