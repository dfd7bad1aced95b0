/*
 * Foreground service that turns sensor broadcasts into notification updates, event log entries,
 * alarm start-up and SMS warnings, and watches the link with countdown timers. onCreate builds the
 * notification, alarm controller and battery state, registers one receiver for local sensor
 * actions and system screen events plus a separate phone battery receiver, and arms the watchdog
 * and SIM timers. Most sensor broadcasts restart a two-minute critical error watchdog, so it fires
 * only after two minutes without them. Connection broadcasts start or cancel the disconnect alert
 * timer and the descriptor check timer. The check timer reads the shared `descriptors` list and
 * the static retry counter.
 */
package dk.dradavik.epicare.mobile2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import dk.dradavik.epicare.dcblelibrary.GattAttributes;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class SensorActionService extends Service {

	SensorAlarmController sensorAlarmController = null;
	NotificationInfo notificationInfo = null;
	BatteryStatus batteryStatus = null;
	EventLogging eventLogging = null;
	/**
	 * True from an alarm-on broadcast until an alarm-off broadcast. While true, repeated alarm-on
	 * broadcasts start nothing and battery broadcasts skip the GPS tick.
	 */
	boolean alarmActive = false;
	/**
	 * Latch that lets the sensor low battery branch run only once per low episode. It is also held
	 * true while the sensor charges.
	 */
	boolean lowBatteryWarningSent = false;
	/**
	 * Latch for the phone's own low battery warning; it is cleared only once the phone charges
	 * above 15 %.
	 */
	private boolean lowPhoneBatteryWarned = false;

	/**
	 * Non-null while a known sensor's disconnect waits out its two minutes. A reconnect or a
	 * new-device disconnect cancels it and sets it back to null.
	 */
	CountDownTimer connectionAlertTimer = null;

	ConnectionStateListener listener;

	/**
	 * Registered twice: locally for sensor and SIM actions, and with the system for screen and
	 * unlock events. One method therefore dispatches on the action string, compared
	 * case-insensitively.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action != null) {

				// Store that there have been activity
				PreferencesSingleton.store_last_activity_time(context,
						System.currentTimeMillis());

				// The logger and phone state listener are created here if still null, because
				// later branches use eventLogging without checking it.
				if (eventLogging == null) {
					eventLogging = new EventLogging(context
							.getApplicationContext());
				}

				// create a new ConnectionStateListener with call back to data
				if (listener == null) {
					listener = new ConnectionStateListener(context,
							eventLogging);
				}
				
				if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
					// Nothing to do when the user unlocks the phone
				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_ALARM_STATE")) {
					// Gives info on number of seconds before autoreset

					boolean status = intent.getBooleanExtra("alarm_state",
							false);
					// Delay before the sensor resets the alarm; a missing extra gives 0. It only
					// matters below as the flag alarm_timeout != 0.
					int alarm_timeout = intent.getIntExtra("reset_delay", 0);

					notificationInfo.Update_notification_status(
							4, Boolean.TRUE,
							Boolean.FALSE, false);

					// When no controller exists, one is rebuilt the same way onCreate builds it,
					// creating the notification and entering the foreground first if needed.
					if (sensorAlarmController == null) {
						if (notificationInfo == null) {
							notificationInfo = NotificationInfo
									.getInstance(SensorActionService.this);
							notificationInfo.startInForeground();
						}
						sensorAlarmController = new SensorAlarmController(
								notificationInfo);
						sensorAlarmController
								.onCreate(SensorActionService.this);
					}
					// Only the off-to-on edge starts an alarm; the on-to-off edge just clears the
					// flag.
					if (status && !alarmActive) {
						alarmActive = true;
						final SensorAlarmController controller = sensorAlarmController;
						// The preference in seconds becomes milliseconds minus one second: a 10 s
						// setting gives 9000 ms of delay. A 1 s setting gives 0, so the alarm
						// starts at once through initializeAlarm.
						controller.alarmDelay = PreferencesSingleton
								.retrieve_alarm_delay_seconds(controller.mContext) * 1000 - 1000;
						controller.activeAlarm.startTime.setTimeInMillis(System.currentTimeMillis());
						// endTime starts equal to startTime.
						controller.activeAlarm.endTime.setTimeInMillis(controller.activeAlarm.startTime
								.getTimeInMillis());
						if (controller.alarmDelay > 0) {
							// Delayed alarm: warn the user with sound and vibration first
							NotificationInfo alarmNotification = controller.mNotificationInfo;
							// Any sound still playing is stopped before the player is given a new
							// source.
							alarmNotification.stop_any_sound();
							if (alarmNotification.mMediaPlayer == null) {
								alarmNotification.mMediaPlayer = new MediaPlayer();
							}
							// Sound plays only in normal ringer mode. The URI falls back from the
							// alarm tone to the ringtone to the notification tone. Any exception
							// leaves the warning silent, but vibration and the activation timer
							// still follow.
							if (((AudioManager) alarmNotification.mContext
									.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
								try {
									Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
									if (alertSound == null) {
										alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
										if (alertSound == null) {
											alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
										}
									}
									if (alertSound != null) {
										try {
											alarmNotification.mMediaPlayer.setDataSource(
													alarmNotification.mContext, alertSound);
											alarmNotification.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
											// Loops on the alarm stream until something stops the
											// player.
											alarmNotification.mMediaPlayer.setLooping(true);
											alarmNotification.mMediaPlayer.prepare();
											alarmNotification.mMediaPlayer.start();
										} catch (Exception e) {
											// Could not start sound
										}
									}
								} catch (Exception e) {
									// Could not start sound
								}
							}
							// Vibration runs in normal and vibrate modes but not in silent mode.
							// Repeat index 2 makes the pattern loop from its third element until
							// cancelled.
							if (((AudioManager) alarmNotification.mContext
									.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
								alarmNotification.mVibrator.vibrate(
										alarmNotification.ALARM_VIBRATE_PATTERN, 2);
							}
							// The controller is captured so onFinish acts on the
							// controller present when the delay began.
							controller.alarmActivationTimer = new AlarmActivationTimer(
									controller, controller.alarmDelay).start();
						} else {
							controller.initializeAlarm();
						}
					} else if (alarmActive && !status) {
						alarmActive = false;
					}
					// Runs for every alarm state broadcast, repeats included, so the notification
					// always reflects the latest flag and reset delay.
					notificationInfo.activeAlarmOn = alarmActive;
					notificationInfo.Update_notification_status(
							3, alarm_timeout != 0);
					resetCriticalErrorTimer();

				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_BATTERY_LEVEL")) {

					notificationInfo.Update_notification_status(
							4, Boolean.TRUE,
							Boolean.FALSE, false);
					// Example: a raw value of 150 becomes 3.0 V, and a missing extra becomes 0.0
					// V.
					int battery_raw_input = intent.getIntExtra(
							"device_battery_level", 0);
					// convert raw value to voltage
					double battery_level = battery_raw_input / 50D;

					// Check for low battery warning
					if (batteryStatus.update_state(battery_level)) {
						// update_state returning true means low. The warning runs only for the
						// first low reading after the latch was cleared by a normal reading or by
						// unplugging the charger.
						if (!lowBatteryWarningSent) {
							if (sensorAlarmController == null) {
								if (notificationInfo == null) {
									notificationInfo = NotificationInfo
											.getInstance(SensorActionService.this);
									notificationInfo.startInForeground();
								}
								sensorAlarmController = new SensorAlarmController(
										notificationInfo);
							}
							// Send warning
							SensorAlarmController controller = sensorAlarmController;
							controller.mNotificationInfo.Update_notification_status(
									1, Boolean.TRUE);
							// Second latch kept on the controller; the event log entry and SMS go
							// out only while it is false. Charging clears it.
							if (!controller.lowSensorBatteryWarned) {
								controller.lowSensorBatteryWarned = true;
								if (controller.mEventLog == null) {
									controller.mEventLog = new EventLogging(controller.mContext);
								}
								controller.mEventLog.log_batt_warnning(false);
								if (PreferencesSingleton.retrieve_low_battery_sms_warning(controller.mContext)) {
									String phonenumber = controller.getPhonenumber();
									// The SMS goes out only when the stored number has more than
									// four characters; shorter or empty numbers send nothing.
									if (phonenumber.length() > 4) {
										PhoneFunctions.sendSms(
												PreferencesSingleton.retrieve_sms_text(controller.mContext)
														+ "\n"
														+ controller.mContext
																.getString(R.string.background_sensor_low_batt),
												phonenumber);
									}
								}
							}
						}
						lowBatteryWarningSent = true;
					} else {
						// A reading that is not low clears this notification flag and rearms the
						// service latch. The controller's own latch stays set until charging
						// clears it.
						notificationInfo.Update_notification_status(
								1, Boolean.FALSE);
						lowBatteryWarningSent = false;
					}

					// Each battery broadcast advances the Timeout tick counter. While no alarm is
					// active and GPS is required, it also gives the location component a tick.
					Timeout.increment_time_ticks();

					if (!alarmActive
							&& PreferencesSingleton.retrieve_gps_necessary(SensorActionService.this)) {
						EpiLocation.getInstance(SensorActionService.this, "SensorActionService")
								.new_time_tick();
					}
					resetCriticalErrorTimer();
				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_CHARGING_STATE")) {

					boolean charging = intent.getBooleanExtra(
							"device_charger_connection_state", false);

					notificationInfo.Update_notification_status(
							2, charging);
					notificationInfo.Update_notification_status(
							4, Boolean.TRUE,
							Boolean.FALSE, false);

					// Log charging
					if (charging) {
						// -1 means no charging entry is open. The new entry's number is kept so
						// that unplugging can close that same entry by setting its end time.
						if (eventLogging.mLast_batt_log_no  == -1) {

							eventLogging
									.create_log_entry(eventLogging.mContext
											.getString(R.string.log_sensor_charging), null);
							eventLogging.mLast_batt_log_no  = eventLogging
									.mLast_create_log_no;
						}
						batteryStatus.mCharging = true;
						// Clearing the controller latch here lets the next low episode after
						// charging log an entry and send an SMS again.
						lowBatteryWarningSent = true; // Do not use when
						// charging
						if (sensorAlarmController != null) sensorAlarmController.lowSensorBatteryWarned = false;

					} else {
						// Closes the entry opened when charging began and marks none as open; a
						// second unplug broadcast finds -1 and does nothing.
						if (eventLogging.mLast_batt_log_no  > 0) {
							eventLogging.edit_log_end_time(eventLogging.mLast_batt_log_no );
							eventLogging.mLast_batt_log_no  = -1;
						}
						batteryStatus.mCharging = false;
						lowBatteryWarningSent = false;
					}
					resetCriticalErrorTimer();
				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_UPDATE_PROGRESS")) {

					// Update progress ignored
					resetCriticalErrorTimer();
				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_UPDATE_STATUS")) {

					// Update status ignored
					resetCriticalErrorTimer();
				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_CONNECTION_STATE")) {

					boolean status = intent.getBooleanExtra(
							"device_connection_state", false);
					// A missing extra counts as a new device, which takes the
					// immediate-notification path on disconnect.
					boolean device_new = intent.getBooleanExtra(
							"device_new", true);

					// The SMS choice is read only while no alert timer exists, so the first
					// disconnect's value holds through repeated broadcasts.
					if (connectionAlertTimer == null) {
						sendSMS = intent.getBooleanExtra(
								"send_sms", true);
					}
					
					if (status == false) {
						eventLogging
								.logDevString("DEV: Sensor Disconnected - new device: "
										+ device_new);
						
						// Both events carry the same attributes; only the event name tells new
						// from known devices.
						if (device_new) {
							Answers.getInstance().logCustom(
									new CustomEvent("Sensor Disconnected - new")
											.putCustomAttribute("App",
													"2.0.18")
											.putCustomAttribute("Phone",
													Build.MODEL)
											.putCustomAttribute(
													"Sensor",
													PreferencesSingleton
															.retrieve_sensor_version(context))
											.putCustomAttribute(
													"Country",
													"NL"));
						} else {
							Answers.getInstance().logCustom(
									new CustomEvent("Sensor Disconnected - old")
											.putCustomAttribute("App",
													"2.0.18")
											.putCustomAttribute("Phone",
													Build.MODEL)
											.putCustomAttribute(
													"Sensor",
													PreferencesSingleton
															.retrieve_sensor_version(context))
											.putCustomAttribute(
													"Country",
													"NL"));
						}						

						if (device_new) {
							// A new-device disconnect updates the notification at once and arms
							// the watchdog with alerting on. It also drops any pending two-minute
							// alert.
							notificationInfo.Update_notification_status(
									2, Boolean.FALSE);
							notificationInfo.Update_notification_status(
									4,
									Boolean.FALSE, Boolean.FALSE,
									true);
							// Check for Critical Error trigger, if new device
							resetCriticalErrorTimer(true);
							if (connectionAlertTimer != null) {
								connectionAlertTimer.cancel();
								connectionAlertTimer = null;
							}

						} else {
							// Start timer for alarm
							if (connectionAlertTimer == null) {
								// The watchdog is cancelled, so only the alert timer reacts during
								// these two minutes. Its onFinish rearms the watchdog with
								// alerting off.
								if (criticalErrorTimer != null) {
									criticalErrorTimer.cancel();
								}
								connectionAlertTimer = new CountDownTimer(
										TWO_MINUTES, 1000) {

									// Snapshot of sendSMS taken when the timer is built; later
									// changes to the field do not affect this timer.
									boolean localSendSMS = sendSMS;

									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										notificationInfo
												.Update_notification_status(
														2,
														Boolean.FALSE);
										notificationInfo
												.Update_notification_status(
														4,
														Boolean.FALSE,
														Boolean.TRUE,
														true);

										if (localSendSMS) {
											eventLogging
													.create_log_entry(eventLogging.mContext
															.getString(R.string.log_sensor_disconnected), null);
											// Warn the contact that the sensor is missing
											SensorAlarmController controller = sensorAlarmController;
											if (PreferencesSingleton.retrieve_out_of_range_sms(controller.mContext)) {
												String smsText = PreferencesSingleton
														.retrieve_sms_text(controller.mContext);
												// An empty prefix text adds no newline, so the
												// message then starts directly with the
												// missing-sensor string.
												String message = (smsText.length() > 0 ? smsText + "\n" : smsText)
														+ controller.mContext.getText(R.string.sms_missing_sensor)
																.toString();
												String phonenumber = controller.getPhonenumber();
												if (phonenumber.length() > 4) {
													PhoneFunctions.sendSms(message, phonenumber);
												}
											}
										}
										// The field is cleared, but connectionAlertTimer stays
										// non-null after firing. No new alert timer starts, and
										// the SMS flag is not reread, until a connect broadcast
										// sets it back to null.
										sendSMS = false;

										resetCriticalErrorTimer(false);
									}
								};
								connectionAlertTimer.start();
							}
						}
						// Any disconnect discards the check timer, so the next connection starts
						// with an empty descriptor list and a retry count of zero.
						if (descriptorCheckTimer != null) {
							descriptorCheckTimer.cancel();
							descriptorCheckTimer = null;
						}

					}
					if (status == true) {
						// The connection is logged only while notificationInfo.mSensConnected is
						// false, so repeated connect broadcasts do not add entries.
						if (!notificationInfo.mSensConnected) {
							eventLogging
									.create_log_entry(eventLogging.mContext
											.getString(R.string.log_sensor_connected), null);
						}
						notificationInfo.Update_notification_status(
								4, Boolean.TRUE,
								Boolean.FALSE, true);
						if (connectionAlertTimer != null) {
							connectionAlertTimer.cancel();
							connectionAlertTimer = null;
						}

						resetCriticalErrorTimer(true);
						// A timer that already exists is restarted from 15 s and keeps the
						// descriptors collected so far.
						if (descriptorCheckTimer != null) {
							descriptorCheckTimer.cancel();
						} else {
							descriptors.clear();
							resetDescriptorCount = 0;
							descriptorCheckTimer = new DescriptorCheckTimer(SensorActionService.this);
						}
						descriptorCheckTimer.start();
					}
					if (device_new && status == true) {
						// For a new device, the attach entry records the address sent with the
						// broadcast.
						String address = intent
								.getStringExtra("device_address");
						eventLogging
								.create_log_entry(eventLogging.mContext
										.getString(R.string.log_sensor_attached),
										address);
					}

				} else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {

					if (sensorAlarmController != null) {
						// The screen state is passed on to the controller as true for on and false
						// for off.
						sensorAlarmController.stopTimerTicks(true);
					}
				} else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {

					if (sensorAlarmController != null) {
						sensorAlarmController.stopTimerTicks(false);
					}
				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_VERSION_AND_ERRORS")) {
					// The mask keeps only the low 32 bits, so the code is handled as unsigned and
					// prints as eight hex digits.
					long error_code = (intent.getLongExtra("error_code", 0)) & 0xFFFFFFFFL; // To unsigned
					int version = intent.getIntExtra("version", 0);

					notificationInfo.Update_notification_status(
							4, Boolean.TRUE,
							Boolean.FALSE, false);

					PreferencesSingleton.store_sensor_version(version, context);

					// Any non-zero code is reported, then each of its four bytes is tested. For
					// example, 0x00000005 is major, while 0x00000085 is minor because its only
					// non-zero byte has the top bit set.
					if (error_code != 0) {
						try {
							// Thrown and caught at once so the formatted code reaches Crashlytics
							// as a non-fatal report.
							throw new NonFatalError(context, "Sens.E: 0x"
									+ String.format("%08X", error_code));
						} catch (NonFatalError e) {
							Crashlytics.logException(e);
						}

						// Major error? A non-zero byte without its top bit set
						if ((((error_code >> 24) & 0x80) == 0 && ((error_code >> 24) & 0xff) != 0)
								|| (((error_code >> 16) & 0x80) == 0 && ((error_code >> 16) & 0xff) != 0)
								|| (((error_code >> 8) & 0x80) == 0 && ((error_code >> 8) & 0xff) != 0)
								|| (((error_code >> 0) & 0x80) == 0 && ((error_code >> 0) & 0xff) != 0)) {

							// Major errors
							NotificationInfo.getInstance(SensorActionService.this).Update_notification_status(
									8, Boolean.TRUE);							
							eventLogging
									.create_log_entry(
											eventLogging.mContext
													.getString(R.string.log_sens_error),
											"0x"
													+ String.format(
															"%08X",
															error_code));
						} else {
							// Minor errors
							eventLogging
									.logDevString("Minor errors: " + error_code);
						}
					} else {
						// A zero code clears the error flag that the major branch sets.
						NotificationInfo.getInstance(SensorActionService.this)
								.Update_notification_status(
										8,
										Boolean.FALSE);
					}
					resetCriticalErrorTimer();

				} else if (action.equalsIgnoreCase(SIM_ERROR_ACTION)) {
					// Sent by the SIM timer in onCreate; here the flag is only stored.
					boolean error = intent.getBooleanExtra(
							"sim_error_extra", false);
					PreferencesSingleton.store_sim_error(context, error);

				} else if (action
						.equalsIgnoreCase("dk.dradavik.epicare.free.BLE_DESCRIPTOR_SUBSCRIBED")) {
					
					String incomingDescriptor = intent
							.getStringExtra("descriptor_name");
					// Names are stored once each, compared case-insensitively, so repeated
					// subscription broadcasts do not grow the list.
					boolean found = false;
					for (descriptorLog d : descriptors) {
						if (d.descriptor.equalsIgnoreCase(incomingDescriptor)) {
							found = true;
						}
					}
					if (!found) {
						descriptorLog newDescriptor = new descriptorLog(
								incomingDescriptor);
						descriptors.add(newDescriptor);
					}

				}
			}
		}
	};

	// 2min
	private final long TWO_MINUTES = 120000;

	// 30sec
	private final long THIRTY_SECONDS = 30000;

	/**
	 * Passes the stored flag back in; by the rule below, that always stores false, so these calls
	 * rearm the watchdog without alerting.
	 */
	private void resetCriticalErrorTimer() {
		resetCriticalErrorTimer(PreferencesSingleton.retrieve_send_critical_error_sms(SensorActionService.this));
	}

	/**
	 * The stored flag becomes alertUser only when it was false. If stored is false and alertUser
	 * is true, the result is true. A stored true becomes false whatever is passed. Cancelling and
	 * restarting the single timer moves its expiry two minutes past the latest call.
	 */
	private void resetCriticalErrorTimer(boolean alertUser) {
		PreferencesSingleton.store_send_critical_error_sms(SensorActionService.this,
				(!PreferencesSingleton.retrieve_send_critical_error_sms(SensorActionService.this) || !alertUser) ? alertUser
						: false);
		if (criticalErrorTimer != null) {
			criticalErrorTimer.cancel();

		} else {
			// Created on the first call and reused afterwards; the 30 s ticks do nothing.
			criticalErrorTimer = new CountDownTimer(TWO_MINUTES, THIRTY_SECONDS) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// After two minutes without a resetting broadcast, the notification is
					// updated. ServiceTools then stops and starts its service with a 5 s sleep in
					// between, inside this callback.
					ServiceTools serviceTools = new ServiceTools(
							SensorActionService.this);
					eventLogging.logDevString("No data received for 2 minutes");
					notificationInfo.Update_notification_status(
							3, false);
					notificationInfo.Update_notification_status(
							4, false);
					serviceTools.stopService();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
					serviceTools.startService();

					// The critical error entry is logged only while the stored flag is true, and
					// the flag is then cleared, so one silent period logs once.
					if (PreferencesSingleton.retrieve_send_critical_error_sms(SensorActionService.this)) {
						if (eventLogging == null) {
							eventLogging = new EventLogging(SensorActionService.this);
						}
						eventLogging.logDevString("Sensor disc. - CE");
						notificationInfo.Update_notification_status(
								4,
								false);
						PreferencesSingleton.store_send_critical_error_sms(SensorActionService.this, false);
					}

				}

			};
		}
		criticalErrorTimer.start();

	}

	// Whether to send an SMS when the sensor stays disconnected
	boolean sendSMS;
	/**
	 * Stays non-null once created, so every later reset reuses the same instance.
	 */
	CountDownTimer criticalErrorTimer = null;
	/**
	 * Null when no connection has been seen since the last disconnect or since start-up.
	 */
	CountDownTimer descriptorCheckTimer = null;
	/**
	 * Filled from subscription broadcasts and read by DescriptorCheckTimer. It is cleared when a
	 * fresh check timer is created or the service is destroyed.
	 */
	ArrayList<descriptorLog> descriptors = new ArrayList<SensorActionService.descriptorLog>();
	/**
	 * The five names that must all appear in `descriptors` before the check timer stops requesting
	 * rediscovery.
	 */
	static String[] neededDescriptors = new String[] {
		GattAttributes.DC_SENSOR_ALARM,
		GattAttributes.DC_SENSOR_BATTERY,
		GattAttributes.DC_SENSOR_CHARGER,
		GattAttributes.DC_SENSOR_ERRORS_AND_VERSION,
		GattAttributes.DC_SENSOR_ADMIN_SERVICE
	};
	/**
	 * Static so the count survives timer restarts. It goes with each rediscovery request and is
	 * zeroed when everything is found, on a fresh connection, or on destroy.
	 */
	static int resetDescriptorCount = 0;
	

	boolean flipScreenState = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// The activity time is zeroed here until the first broadcast stores a real time.
		PreferencesSingleton.store_last_activity_time(this, 0);

		Fabric.with(this, new Crashlytics());

		notificationInfo = NotificationInfo.getInstance(this);
		notificationInfo.startInForeground();
		batteryStatus = new BatteryStatus();

		sensorAlarmController = new SensorAlarmController(
				notificationInfo);
		sensorAlarmController.onCreate(this);

		IntentFilter filter = new IntentFilter();
		Timeout.initialise_timer(5000L);

		filter.addAction("dk.dradavik.epicare.free.BLE_ALARM_STATE");
		filter.addAction("dk.dradavik.epicare.free.BLE_BATTERY_LEVEL");
		filter.addAction("dk.dradavik.epicare.free.BLE_CHARGING_STATE");
		filter.addAction("dk.dradavik.epicare.free.BLE_UPDATE_PROGRESS");
		filter.addAction("dk.dradavik.epicare.free.BLE_UPDATE_STATUS");
		filter.addAction("dk.dradavik.epicare.free.BLE_CONNECTION_STATE");
		filter.addAction("dk.dradavik.epicare.free.BLE_VERSION_AND_ERRORS");
		filter.addAction(SIM_ERROR_ACTION);
		filter.addAction("dk.dradavik.epicare.free.BLE_DESCRIPTOR_SUBSCRIBED");

		if (actionReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.registerReceiver(actionReceiver, filter);
 			
			IntentFilter receiver_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			receiver_filter.addAction(Intent.ACTION_SCREEN_OFF);
			receiver_filter.addAction(Intent.ACTION_USER_PRESENT);
			// Screen and unlock broadcasts are system-wide, so the same receiver is also
			// registered through the service context.
			registerReceiver(actionReceiver, receiver_filter);
			
			// collect battery info
			IntentFilter battery_info_filter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			// ACTION_BATTERY_CHANGED is sticky, so the phone battery receiver gets the current
			// state right after registering.
			registerReceiver(mBatInfoReceiver, battery_info_filter);
			
		}

		if (eventLogging == null) {
			eventLogging = new EventLogging(getApplicationContext());
		}

		listener = new ConnectionStateListener(this, eventLogging);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The two flags are separate bits, so adding them gives the same mask as OR-ing them.
		telephonyManager.listen(listener,
				PhoneStateListener.LISTEN_SERVICE_STATE
						+ PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		if (mSIMCardStatusTimer != null) {
			mSIMCardStatusTimer.cancel();
			mSIMCardStatusTimer = null;
		}
		// Repeats every two minutes: onFinish reports the SIM state as a local SIM_ERROR_ACTION
		// broadcast, which actionReceiver stores, and then restarts this timer.
		mSIMCardStatusTimer = new CountDownTimer(TWO_MINUTES, THIRTY_SECONDS) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Any state other than ready, absent included, counts as a SIM error.
				if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
					NotificationInfo.getInstance(getApplicationContext())
							.Update_notification_status(
									5, Boolean.TRUE);
					Intent intent = new Intent();
					intent.setAction(SIM_ERROR_ACTION);
					intent.putExtra(
							"sim_error_extra", true);
					LocalBroadcastManager.getInstance(getApplicationContext())
							.sendBroadcast(intent);
				} else {
					// NO SIM error

					NotificationInfo.getInstance(getApplicationContext())
							.Update_notification_status(
									5, Boolean.FALSE);
					Intent intent = new Intent();
					intent.setAction(SIM_ERROR_ACTION);
					intent.putExtra(
							"sim_error_extra", false);
					LocalBroadcastManager.getInstance(getApplicationContext())
							.sendBroadcast(intent);
				}
				if (mSIMCardStatusTimer != null)
					mSIMCardStatusTimer.cancel();
				mSIMCardStatusTimer.start();
			}
		};
		mSIMCardStatusTimer.start();

		// Inits the GPS
		if (PreferencesSingleton.retrieve_gps_necessary(SensorActionService.this)) {
			EpiLocation.getInstance(this, "SensorActionService");
		}

		// Arms the watchdog at start-up with the critical error flag cleared.
		resetCriticalErrorTimer();
		NotificationInfo.getInstance(this).Update_notification_status(
				12, false);

		// start service to monitor focus of app
		Intent appInFocusIntent = new Intent(SensorActionService.this, AppInFocusService.class);
		startService(appInFocusIntent);

	}
	

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Stop notification timer
		if (criticalErrorTimer != null) {
			criticalErrorTimer.cancel();
		}

		if (connectionAlertTimer != null) {
			connectionAlertTimer.cancel();
		}

		// The SIM timer is static and restarts itself, so it is stopped with the service
		if (mSIMCardStatusTimer != null) {
			mSIMCardStatusTimer.cancel();
		}

		// stop the alarm controller listening to broadcasts
		if (sensorAlarmController != null) {
			// The controller's receiver is unregistered from the application context.
			sensorAlarmController.mContext.getApplicationContext()
					.unregisterReceiver(sensorAlarmController.receiver);
		}
		if (actionReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(actionReceiver);

			// Both system registrations made in onCreate are undone here, after the local one.
			unregisterReceiver(actionReceiver);
			unregisterReceiver(mBatInfoReceiver);
		}

		notificationInfo.close();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops the phone state callbacks registered in onCreate.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);

		if (descriptorCheckTimer != null) {
			// Descriptor state is reset only when a check timer exists.
			resetDescriptorCount = 0;
			descriptorCheckTimer.cancel();
			descriptors.clear();
		}

	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int lower_level = 15; // %
			// The level is multiplied by 100 before the integer division, so level 14 with scale
			// 100 gives 1400 / 100 = 14 %, below the 15 % limit.
			level *= 100;
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

			if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
				// device is discharging
				if (!lowPhoneBatteryWarned && level / scale < lower_level) {
					lowPhoneBatteryWarned = true;
					if (eventLogging != null) {
						eventLogging.log_batt_warnning(true);
					}
					if (PreferencesSingleton.retrieve_low_battery_sms_warning(context)) {
						SensorAlarmController controller = sensorAlarmController;
						String phonenumber = controller.getPhonenumber();
						if (phonenumber.length() > 4) {
							PhoneFunctions.sendSms(
									PreferencesSingleton.retrieve_sms_text(controller.mContext)
											+ "\n"
											+ controller.mContext
													.getString(R.string.background_phone_low_batt),
									phonenumber);
							// The notification flag is set only when an SMS was actually sent.
							NotificationInfo.getInstance(
									controller.mContext)
									.Update_notification_status(
											9,
											Boolean.TRUE);
						}
					}
				}
			} else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				// device is charging
				if (level / scale > lower_level) {
					// The latch is rearmed only once charging lifts the phone above 15 %; exactly
					// 15 % keeps it set.
					lowPhoneBatteryWarned = false;
					NotificationInfo.getInstance(SensorActionService.this)
							.Update_notification_status(
									9,
									Boolean.FALSE);
				}
			}
		}
	};

	private final String SIM_ERROR_ACTION = "dk.dradavik.epicare.mobile2.SIM_ERROR";

	/**
	 * Static, so one timer is shared by all service instances; onCreate cancels any previous one
	 * before replacing it.
	 */
	private static CountDownTimer mSIMCardStatusTimer;

	/**
	 * One subscribed descriptor name; found is set to true by the constructor.
	 */
	final class descriptorLog {
		public String	descriptor;
		public boolean	found	= false;

		public descriptorLog(String descriptor) {
			this.descriptor = descriptor;
			found = true;
		}
	};

}
