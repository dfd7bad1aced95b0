/*
 * Keeps the app's main activity in front. Once created, the service polls every half second, with
 * the first poll after one second. On each poll, if the focus flag is on, the app's process is not
 * a foreground process and no call is in progress, it launches EpiCareFreeActivity. A receiver for
 * outgoing-call and phone-state broadcasts maintains callOngoing, which the poll reads. The focus
 * flag is kept in SharedPreferences under file and key "appfocen". Its static helpers read and
 * write that flag without needing the service to be running.
 */
package dk.dradavik.epicare.mobile2;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.util.List;

public class AppInFocusService extends Service {
	
	/**
	 * This is set in onCreate and used by the poll's pushToFront, which runs only while the
	 * service does. temporarilyDisableAppInFocus takes the caller's Context instead.
	 */
	private static Context mContext;
	private static String TAG = "AppInFocusService";
	/**
	 * Static and shared between the receiver and the poll, and false until a phone broadcast
	 * arrives.
	 */
	private static boolean callOngoing = false;
	
    private Handler handler;
    private Runnable runnable = new Runnable() 
    {
        public void run() 
        {
            pushToFront(mContext);
            // The runnable reposts itself, so polling continues every 500 ms until onDestroy
            // removes it.
            handler.postDelayed(this, 500);
        }
    };

    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An outgoing call sets the flag right away, before the phone state reaches off-hook.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
            	callOngoing = true;
            } else if (intent.getAction().equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            	String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            	// Only the idle state clears the flag; any other state value leaves it unchanged.
            	if (phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK))
            	{
            		callOngoing = true;
            	} else if (phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
            	{
            		// Incoming call, let the phone app take over
            		callOngoing = true;
            	} else if (phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
            	{
            		// Call ended, keep the app in front again
            		callOngoing = false;
            	}
            }
        }
    };
	@Override
	public void onCreate() {
	
	    super.onCreate();
	    
	    mContext = this;
	    
	    IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        // It is registered on the application context, and onDestroy must unregister it on that
        // same context.
        mContext.getApplicationContext().registerReceiver(phoneStateReceiver, intentFilter);

	    handler = new Handler();
	    handler.postDelayed(runnable, 1000);
	}
	
	@Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    // START_STICKY asks the system to recreate the service after it is killed, which reruns
	    // onCreate and restarts the poll.
	    return Service.START_STICKY;
	  }
	
	  @Override
	  public void onDestroy() {
	    handler.removeCallbacks(runnable);
	    getApplicationContext().unregisterReceiver(phoneStateReceiver);
	    super.onDestroy();
	  }
	
	public static void pushToFront(Context context)
	{
		// The flag is read on every poll, so a change takes effect within about 500 ms.
		if (getAppFocusEnabled(mContext))
		{
			ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		    List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();

		    boolean inFront = false;
		    
		    // If the process list is null, inFront stays false, and the launch below still runs
		    // when no call is ongoing.
		    if (appProcesses != null)
		    {
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
			    {
			        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			        {
			        	// Only a foreground process whose name equals the package name counts as
			        	// the app being in front.
			        	if (appProcess.processName.equals(mContext.getPackageName()))
			            {
			            	inFront = true;
			            	break;
			            }
			        }
			    }
		    }

			if (!inFront)
		    {	 
				if (!callOngoing)
				{
			        // Start an activity from the background!
					Intent LaunchIntent = new Intent (context, EpiCareFreeActivity.class);
					LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// NEW_TASK is needed to start an activity from a non-activity context.
					// CLEAR_TOP finishes any activities above an existing instance, so that
					// instance comes to the top.
					LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        context.startActivity(LaunchIntent);
				}
			}
		}
	}
	
	@Override
	  public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service only runs when it is started.
		return null;
	  }
	
	public static void temporarilyDisableAppInFocus(final Context context)
	{
		 // This allows the app to be left
		setAppFocusEnabled(context, false);
		
		long TimeDisabled = System.currentTimeMillis();
		
		Runnable delayEnablingRunnable = new Runnable() 
	    {
	        public void run() 
	        {
	        	// After the delay the flag is set to true, whatever its value was before the call.
	        	setAppFocusEnabled(context, true);
	        }
	    };
		
		// new Handler() binds to the calling thread's Looper, so the caller must be on a thread
		// that has one, such as the main thread.
		Handler enablingHandler = new Handler();
		
		// Re-enable app focus after 30 seconds
		enablingHandler.postDelayed(delayEnablingRunnable, 30*1000); 
	}
	
	public static Boolean getAppFocusEnabled(Context cont)
	{
		SharedPreferences settings = cont.getSharedPreferences("appfocen", Context.MODE_PRIVATE);
		// Defaults to false, so focus stays off until something stores true.
		return settings.getBoolean("appfocen", false);   
	}
	
	public static void setAppFocusEnabled(Context cont, Boolean new_state)
	{
		SharedPreferences settings = cont.getSharedPreferences("appfocen", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("appfocen", new_state);
		// apply writes to disk asynchronously, but later reads through the same preferences see
		// the new value at once.
		editor.apply();
	}
	
	public static void setViewToFullscreen(Context context)
	{
		if (getAppFocusEnabled(context))
		{
			context.setTheme(R.style.FullscreenTheme);
		}
	}
}
