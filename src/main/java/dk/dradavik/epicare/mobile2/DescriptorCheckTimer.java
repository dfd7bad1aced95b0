/*
 * Fifteen seconds after a sensor connects, checks whether the service has collected all required
 * descriptors. It counts the case-insensitive matches between the service's `descriptors` list and
 * `neededDescriptors`. While any are missing, it raises the shared retry counter, broadcasts a
 * rediscovery request carrying that count and restarts itself. Otherwise it sets the counter back
 * to zero.
 */
package dk.dradavik.epicare.mobile2;

import android.content.Intent;
import android.os.CountDownTimer;

import java.util.Iterator;

final class DescriptorCheckTimer extends CountDownTimer {

	private final SensorActionService service;

	DescriptorCheckTimer(SensorActionService service) {	
		// Runs for 15 s in total; the one-second ticks do nothing, and only onFinish matters.
		super(15000, 1000);
		this.service = service;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		int neededDescriptorsFound = 0;
		Iterator<SensorActionService.descriptorLog> it = service.descriptors.iterator();
		while (it.hasNext()) {
			String found = it.next().descriptor;
			for (String shouldfind : SensorActionService.neededDescriptors) {
				if (found.equalsIgnoreCase(shouldfind)) {
					++neededDescriptorsFound;
				}
			}
		}
		// With five required names, four matches mean one is missing, so another round runs; each
		// round sends the next count (1, 2, 3, …).
		if (neededDescriptorsFound < SensorActionService.neededDescriptors.length) {
			// Not all needed descriptors found: ask for a rediscovery and check again
			++SensorActionService.resetDescriptorCount;
			Intent intent = new Intent("dk.dradavik.epicare.dcblelibrary.REDISCOVER_SERVICES");
			intent.putExtra(
					"dk.dradavik.epicare.dcblelibrary.REDISCOVER_COUNT",
					SensorActionService.resetDescriptorCount);
			// Goes out as a system-wide broadcast through the service context, not through the
			// LocalBroadcastManager used for incoming sensor actions.
			service.sendBroadcast(intent);
			start();
		} else {
			SensorActionService.resetDescriptorCount = 0;
		}
	}
}
