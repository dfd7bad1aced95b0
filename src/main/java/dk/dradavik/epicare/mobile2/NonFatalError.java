/*
 * Runtime exception that, on construction, tags Crashlytics reports with a country key, the stored
 * sensor version and the device's Android ID.
 */
package dk.dradavik.epicare.mobile2;

import android.content.Context;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;

public final class NonFatalError extends RuntimeException {

	public NonFatalError(Context context, String msg) {
		super(msg);
		
		Crashlytics.setString("Country", "NL");
		Crashlytics.setInt("Sensor", PreferencesSingleton.retrieve_sensor_version(context));
        Crashlytics.setUserIdentifier(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
}
