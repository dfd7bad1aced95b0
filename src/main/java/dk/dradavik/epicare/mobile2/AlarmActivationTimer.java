package dk.dradavik.epicare.mobile2;

import android.os.CountDownTimer;

/**
 * Calls initializeAlarm once after delay_time ms. Its ticks do nothing.
 */
final class AlarmActivationTimer extends CountDownTimer {
	final SensorAlarmController controller;
	
	AlarmActivationTimer(SensorAlarmController sac, long delay_time) {
		super(delay_time, 1000);
		controller = sac;
	}
	public void onTick(long millisUntilFinished) {
		// called every second
	}
	
	public void onFinish() {
		// Time delay for Alarm trigger has run its course
		// Activate alarm sequence
		controller.initializeAlarm();
		// Cleared so stopTimerTicks no longer treats an activation as pending.
		controller.alarmActivationTimer = null;
	}
}
