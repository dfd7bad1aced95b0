/*
 * Keeps one ongoing status notification and the alert beeps for a monitoring app, driven by
 * numbered status codes and true/false values. Update_notification_status stores each code through
 * PreferencesSingleton, updates the matching flag, then picks one icon, color and text by a fixed
 * priority of flags and posts notification 5037. Some states start a background thread that beeps
 * about every 30 seconds until stop_any_sound clears the request, and others beep once.
 * getInstance must be called first to create the shared instance, and close stops sound and
 * vibration, releases the media player and removes the notification.
 */
package dk.dradavik.epicare.mobile2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

    public final class NotificationInfo {
	/**
	 * While both constants are false, statuses 10, 13 and 14 update their flags. If either were
	 * true, those statuses would change nothing.
	 */
	public static final Boolean DATA_STOR_COMM = false;
	public static final Boolean DATA_STOR_VAL = false;

	private NotificationInfo() {
	}
	
	private static NotificationInfo instance = null;

	/**
	 * The first call creates the instance and gets its system services from the given context.
	 * Later calls only replace mContext, so the notification manager and vibrator stay those of
	 * the first context.
	 */
	public static NotificationInfo getInstance(Context p_context) {
		if (instance == null) {
			instance = new NotificationInfo();
			instance.mContext = p_context;
			instance.mNotificationManager = (NotificationManager) instance.mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Get instance of Vibrator from current Context.
			instance.mVibrator = (Vibrator) instance.mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			
			if(instance.mMediaPlayer  == null) {
				instance.mMediaPlayer = new MediaPlayer();
			}
						
			
		} else {
			instance.mContext = p_context;
		}
		
		return instance;

	}

	/**
	 * The instance itself is kept after close. A later play_notification_sound creates a new
	 * MediaPlayer because this sets the field to null.
	 */
	public void close() {
		stop_any_sound();
		mVibrator.cancel();
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		// Uses the same id that Update_notification_status passes to notify, so the posted
		// notification is removed.
		mNotificationManager.cancel(5037);
	}

	/**
	 * Passes force_update so the stored state is posted even when no flag changes, for example
	 * when both flags were already set on an earlier call.
	 */
	public void startInForeground() {
		int State = PreferencesSingleton.retrieve_notification_state(mContext);
		boolean val = PreferencesSingleton.retrieve_notification_status(mContext);
		Update_notification_status(State, val, true, true);
	}

	final long ALARM_VIBRATE_PATTERN[] = { 0, 500, 500, 500, 500, 500, 500 };

	/**
	 * Until a sensor status (1 to 4) arrives, other statuses only set their flags and post
	 * nothing.
	 */
	private boolean mFirstUpdate = true;
	private boolean mLowBattery = false;
	boolean mSensCharging = false;
	private boolean mAlarm = false;
	boolean mSensConnected = true;
	boolean mSimError = false;
	boolean mGPSError = false;
	private boolean mMinorSensorError = false;
	boolean mMajorSensorError = false;
	boolean mPhoneLowBattery = false;
	private boolean mAlarmNrNotSet = false;
	private boolean mBattsavernotified = false;
	private boolean mNightNrNotSet = false;
	private boolean mNightTimeNotSet = false;

	private volatile boolean mRepeating_sound = false;
	private volatile boolean mRepeat_sound_running = false;
	/**
	 * Set by status 2 so that a charging change does not beep in the normal-state branch. Cleared
	 * at the end of each update.
	 */
	private boolean mute_charge_sound = false;

	MediaPlayer mMediaPlayer = null;

	Vibrator mVibrator;
	Context mContext;

    /**
     * Both the one-shot beep and the repeat thread use this generator, on the alarm stream at full
     * volume.
     */
    ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);

	private NotificationManager mNotificationManager;

	LocalBroadcastManager mLocalBroadcastManager = null;
	boolean activeAlarmOn = false;

	/**
	 * Clears any repeating request first, so a one-shot beep also ends the repeat thread. A tone
	 * plays only in normal ringer mode, and a failure to start it is ignored.
	 */
	private void play_notification_sound() {
		stop_any_sound();

		if(mMediaPlayer  == null) {
			mMediaPlayer = new MediaPlayer();
		}
		if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) == null) {
			// notification sound is missing, look up the ringtone instead
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			try {
				tg.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE);
			} catch (Exception e) {
			}
		}
	}

	private synchronized void play_repeated_notification_sound() {
		// mRepeating_sound asks for beeping, and mRepeat_sound_running marks a live thread. If
		// sound is stopped and restarted while the old thread is still sleeping, that thread keeps
		// beeping and no second thread is started. A request that comes while the thread is
		// leaving is started anew by that thread.
		if(!mRepeating_sound) {
			mRepeating_sound = true;
			if (!mRepeat_sound_running) {
				mRepeat_sound_running = true;
				new Thread(new Runnable() {
					public void run() {
						long last_beep = 0;
						AudioManager audioManager = null;
						int count = 0;
						while (mRepeating_sound) {
							if (audioManager == null)
								audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

							if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
								tg.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE);
								last_beep = SystemClock.elapsedRealtime();
								count = 0;
							} else {
								try {
									// In silent or vibrate mode no tone plays, and the ringer mode
									// is checked again after 5 seconds.
									Thread.sleep(5 * 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// Wait up to 30 seconds after the last beep, in steps of at most 5 seconds
							while (((last_beep + (30 * 1000)) > SystemClock.elapsedRealtime()) && mRepeating_sound) {
								long tmp = ((last_beep + (30 * 1000)) - SystemClock.elapsedRealtime());
								if (tmp > (5 * 1000)) {
									tmp = (5 * 1000);
								}
								if (tmp > 1000) {
									count++;
									try {
										Thread.sleep(tmp);
									} catch (InterruptedException e) {
									}
									// count is reset at each beep, so six sleeps of at most 5
									// seconds end the wait. For example, a beep at 0 s is followed
									// by sleeps to 5, 10, ... 30 s and then the next beep.
									if (count >= 6) {
										break;
									}
								} else {
									break;
								}
							}
						}
						synchronized (NotificationInfo.this) {
							mRepeat_sound_running = false;
							if (mRepeating_sound) {
								mRepeating_sound = false;
								// The request is cleared first so that the recursive call passes
								// its own check and starts a new thread.
								play_repeated_notification_sound();
							}
						}
						return;
					}
				}).start();
			}
		}
	}

	/**
	 * Clearing mRepeating_sound makes the beep thread leave after its current sleep of at most 5
	 * seconds. The media player is stopped and reset only while it is playing.
	 */
	public void stop_any_sound() {
		mRepeating_sound = false;
		if(mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					mMediaPlayer.reset();
				}
			} catch (Exception e) {
				// The exception is ignored
			}
		}
	}

	/**
	 * Plays sound where the state calls for it, and posts only when a flag changed.
	 */
	public void Update_notification_status(int status, Boolean val) {
		Update_notification_status(status, val, true, false);
	}

	/**
	 * Holds mAlarm from the last call that passed the early return, so a repeated alarm state does
	 * not post the notification again.
	 */
	private boolean mAlarmIsShown = false;
	// Save status and update phone notification
	public void Update_notification_status(int status, Boolean val, Boolean do_sound, boolean force_update) {
		// Save the status
		PreferencesSingleton.store_notification_state(status, val, mContext);

		// Unboxing a null val throws NullPointerException here.
		boolean value = val;
		Boolean update_notification = false;
		// 255 is the start state. It always posts and makes the next sensor status count as the
		// first update again.
		if (status == 255) {
			update_notification = true;
			mFirstUpdate = true;
		}
		// Most branches run only when the value changes, so a repeat of the same value posts
		// nothing unless forced. Status 4 always runs. Statuses 1, 2 and 3 also mark the sensor as
		// connected.
		if ((status == 1) && (mLowBattery != value)) {
			mSensConnected = true;
			mLowBattery = value;
			update_notification = true;
		} else if ((status == 9) && (mPhoneLowBattery != value)) {
			mPhoneLowBattery = value;
			update_notification = true;
		} else if ((status == 10) && (mAlarmNrNotSet != value)) {
			// This status and statuses 5 to 8 post only while the sensor is connected.
			if (!DATA_STOR_COMM && !DATA_STOR_VAL) {
				mAlarmNrNotSet = value;
				update_notification = mSensConnected;
			}
		} else if ((status == 13) && (mNightNrNotSet != value)) {
			if (!DATA_STOR_COMM && !DATA_STOR_VAL) {
				mNightNrNotSet = value;
				update_notification = mSensConnected;
			}
		} else if ((status == 14) && (mNightTimeNotSet != value)) {
			if (!DATA_STOR_COMM && !DATA_STOR_VAL) {
				mNightTimeNotSet = value;
				update_notification = mSensConnected;
			}
		} else if ((status == 2) && (mSensCharging != value)) {
			mute_charge_sound = true;
			mSensConnected = true;
			mSensCharging = value;
			update_notification = true;
		} else if ((status == 3) && (mAlarm != value)) {
			mSensConnected = true;
			mAlarm = value;
			update_notification = true;
		} else if (status == 4) {
			mSensConnected = value;
			update_notification = true;
		} else if ((status == 12) && (mBattsavernotified != value)) {
			mBattsavernotified = value;
			update_notification = true;
		} else if ((status == 5) && (mSimError != value)) {
			mSimError = value;
			update_notification = mSensConnected;
		} else if ((status == 6) && (mGPSError != value)) {
			mGPSError = value;
			update_notification = mSensConnected;
		} else if ((status == 7) && (mMinorSensorError != value)) {
			mMinorSensorError = value;
			update_notification = mSensConnected;
		} else if ((status == 8) && (mMajorSensorError != value)) {
			mMajorSensorError = value;
			update_notification = mSensConnected;
		}
		// For example, after a 255 start, status 5 true sets mSimError but posts nothing. The flag
		// is kept and shows once status 1 to 4 arrives.
		if (mFirstUpdate == true) {
			if ((status == 1) || (status == 2) || (status == 3)) {
				mFirstUpdate = false;
				mSensConnected = true;
				update_notification = true;
			} else if (status == 4) {
				mFirstUpdate = false;
				mSensConnected = value;
				update_notification = true;
			} else if (status == 255) {
				update_notification = true;
			} else {
				update_notification = false;
			}
		}

		int icon;
		int color;
		CharSequence text;

		// force_update from startInForeground posts even when nothing changed.
		if (!update_notification && !force_update) {
			return;
		}

		// The first true state wins: start, missing sensor, alarm, major sensor error, SIM, alarm
		// number, night number, battery saver, minor sensor error, GPS, charging, sensor low
		// battery, phone low battery, then normal. For example, with the sensor disconnected and
		// mAlarm true, the missing-sensor text is shown.
		if (status == 255) {
			icon = R.drawable.noti_yellow;
			color = Color.parseColor("#FDFD01");
			text = mContext.getResources().getText(R.string.Noti_start_sensor);
		} else if (!mSensConnected) {
			icon = R.drawable.noti_err;
			color = Color.parseColor("#D90001");
			text = mContext.getResources().getText(R.string.Noti_missing_sensor);
			if (!mRepeating_sound) {
				play_repeated_notification_sound();
			}
		} else if (mAlarm) {
			icon = R.drawable.noti_alarm;
			color = Color.parseColor("#D90001");
			text = mContext.getResources().getText(R.string.Noti_alarm);
		} else if (mMajorSensorError) {
			if (!mRepeating_sound) {
				play_repeated_notification_sound();
			}
			icon = R.drawable.noti_err;
			color = Color.parseColor("#D90001");
			text = mContext.getResources().getText(R.string.Noti_sens_err);
		} else if (mSimError) {
			icon = R.drawable.noti_err;
			color = Color.parseColor("#D90001");
			text = mContext.getResources().getText(R.string.Noti_sim_problem);
			if (!mRepeating_sound) {
				play_repeated_notification_sound();
			}
		} else if (mAlarmNrNotSet) {
			icon = R.drawable.noti_err;
			color = Color.parseColor("#D90001");
			text = mContext.getResources().getText(R.string.Noti_nr_problem);
			if (!mRepeating_sound) {
				play_repeated_notification_sound();
			}
		} else if (mNightNrNotSet) {
			icon = R.drawable.noti_err;
			color = Color.parseColor("#D90001");
			text = mContext.getResources().getText(R.string.noti_night_no_problem);
			if (!mRepeating_sound) {
				play_repeated_notification_sound();
			}
		} else if (mBattsavernotified) {
			icon = R.drawable.noti_err;
			color = Color.parseColor("#D90001");
			text = mContext.getResources().getText(R.string.noti_batt_saver_prob);
			if (!mRepeating_sound) {
				play_repeated_notification_sound();
			}
		} else if (mMinorSensorError) {
			// Unlike the other yellow states, this beeps even when do_sound is false.
			play_notification_sound();
			icon = R.drawable.noti_yellow;
			color = Color.parseColor("#FDFD01");
			text = mContext.getResources().getText(R.string.Noti_sens_err);
		} else if (mGPSError) {
			icon = R.drawable.noti_yellow;
			color = Color.parseColor("#FDFD01");
			text = mContext.getResources().getText(R.string.Noti_gps_problem);

			if (do_sound) {
				play_notification_sound();
			}
		} else if (mSensCharging) {
			icon = R.drawable.noti_green;
			color = Color.parseColor("#72B901");
			text = mContext.getResources().getText(R.string.Noti_charging);
			if (do_sound) {
				play_notification_sound();
			} else {
				stop_any_sound();
			}
		} else if (mLowBattery) {
			icon = R.drawable.noti_yellow;
			color = Color.parseColor("#FDFD01");
			text = mContext.getResources().getText(R.string.Noti_low_batt);
			if (do_sound) {
				play_notification_sound();
			}
		} else if (mPhoneLowBattery) {
			icon = R.drawable.noti_yellow;
			color = Color.parseColor("#FDFD01");
			text = mContext.getResources().getText(R.string.Noti_phon_low_batt);
			if (do_sound) {
				play_notification_sound();
			}
		} else {
			// just a normal update.
			if (mRepeating_sound || activeAlarmOn) {
				stop_any_sound();
			} else if (!mute_charge_sound && do_sound) {
				play_notification_sound();
			}else if(!do_sound){
				stop_any_sound();
			}
			icon = R.drawable.noti_green;
			color = Color.parseColor("#72B901");
			text = mContext.getResources().getText(R.string.Noti_normal);
		}

		// An alarm notification that is already shown is not replaced
		if (!(mAlarmIsShown == true && mAlarm == true)) {
			Intent ni = new Intent(mContext, EpiCareFreeActivity.class);
	        ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every post,
	        // with its extras updated.
	        PendingIntent pi = PendingIntent.getActivity(mContext, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);

	        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
	                .setContentTitle(mContext.getResources().getString(R.string.service_notification_title))
	                .setContentText(text)
	                .setSmallIcon(icon)
	                .setWhen(System.currentTimeMillis())
	                .setContentIntent(pi)
	                .setColor(color)
	                .setPriority(Notification.PRIORITY_MAX)
	                .setVisibility(Notification.VISIBILITY_PUBLIC)
	                .setOngoing(true);

	        // Reusing id 5037 replaces the earlier notification, and setOngoing keeps the user
	        // from swiping it away.
	        mNotificationManager.notify(5037, notificationBuilder.build());
		}
		mAlarmIsShown = mAlarm;
		// Only the status 2 call itself is muted, and the next update may beep again.
		mute_charge_sound = false;
	}
}
