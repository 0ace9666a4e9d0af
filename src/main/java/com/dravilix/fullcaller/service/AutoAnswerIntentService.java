/*
 * Answers a ringing call on the IntentService worker thread. onHandleIntent can first require a
 * connected Bluetooth headset, then waits one second and acts only if the phone is still ringing.
 * On Lollipop and later it starts acceptCall's thread, which runs a shell headset-hook key event
 * and falls back to media-button broadcasts, and it also sends a headset-hook key-up to the
 * telecom media session. Earlier releases call hidden ITelephony methods through reflection and
 * fall back to media-button broadcasts if that throws. audioManager is assigned in onHandleIntent
 * before acceptCall reads it on HTC devices.
 */
package com.dravilix.fullcaller.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.dravilix.fullcaller.BluetoothHeadset;
import com.dravilix.fullcaller.NotificationReceiverService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/*
 * Answers an incoming call automatically about a second after it starts ringing.
 */
@SuppressLint("NewApi")
public class AutoAnswerIntentService extends IntentService {
	/**
	 * Assigned in onHandleIntent on the answer path; acceptCall dereferences it only when the
	 * manufacturer is HTC.
	 */
	private AudioManager audioManager = null;
	private KeyguardManager keyguardManager = null;

	/**
	 * Compared case-insensitively with Build.MANUFACTURER to decide whether acceptCall sends
	 * headset-plug broadcasts around the key press.
	 */
	private static final String MANUFACTURER_HTC = "HTC";
	
	public AutoAnswerIntentService() {
		// The name labels the worker thread, and IntentService handles queued intents on it one at
		// a time, so the one-second sleep below delays any later intent.
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context m_ctx = getBaseContext();
		
		Log.e("onHandleEvent()", "--->Step 1");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_ctx);
		
		BluetoothHeadset bh = null;
				
		// With headset_only set, the headset proxy is opened before the sleep, so its state is
		// read only after the one-second wait.
		if (prefs.getBoolean("headset_only", false)) {
			bh = new BluetoothHeadset(this, null);
		}
		
		Log.e("onHandleEvent()", "--->Step 2");
		
		// Wait a second before answering
		try {
			// An interrupt only shortens the wait; the call state is still checked below.
			Thread.sleep(1000);
		} catch(InterruptedException ex) {
		}
		
		Log.e("onHandleEvent()", "--->Step 3");
		
		// bh is non-null only when the preference was true before the sleep; reading it again here
		// keeps a preference flipped during the sleep from reaching a null headset.
		if (prefs.getBoolean("headset_only", false) && bh != null) {
			// Only automatically answer if headset is on
			if (bh.getState() != BluetoothProfile.STATE_CONNECTED) {
				// The proxy is closed on both the reject and the continue paths.
				bh.close();
				return;
			}
			bh.close();
		}
		
		Log.e("onHandleEvent()", "--->Step 4");
		
		TelephonyManager telephony = (TelephonyManager) 
			      m_ctx.getSystemService(Context.TELEPHONY_SERVICE);
	
		// Checked after the wait, so a call answered or ended during that second is left alone;
		// any state other than RINGING ends the intent.
		if (telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
			
			Log.e("onHandleEvent()", "--->Step 5");
			
			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			
			// On API 21 and up both routes run: acceptCall returns as soon as its thread starts,
			// so the media-session dispatch follows right away, concurrently with it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				
				Log.e("onHandleEvent()", "--->Step 6");
				
				acceptCall();
				
				sendHeadsetHookLollipop();

			}else{
				
				Log.e("onHandleEvent()", "--->Step 11");
				
				// Compatible with API 15 and lower  
					 try {
					       // Any exception from the reflection or from the hidden calls, such as a
					       // missing method or a denied permission, drops to the media-button
					       // broadcasts.
					       answerPhoneAidl(m_ctx);
					       Log.e("onHandleEvent()", "--->Step 12(Inside try)");
					       
					      } catch (Exception e) {
					       e.printStackTrace();
					       Log.d("AutoAnswer", "Error trying to answer using telephony service.  Falling back to headset.");
					       answerPhoneHeadsethook(m_ctx);
					      }
			}
			
			Log.e("onHandleEvent()", "--->Step 13");
		}
	}
	
	    
	    
	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void sendHeadsetHookLollipop() {
		
		Log.e("sendHeadsetHookLollipop", "step 1");
		
		MediaSessionManager mediaSessionManager = (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
		
		try {
			
			Log.e("sendHeadsetHookLollipop", "step 2");
			
			// getActiveSessions takes the given component as the caller's notification listener;
			// if that access is not granted it throws SecurityException, which the catch below
			// logs, and no event is sent.
			List<MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(getApplicationContext(), NotificationReceiverService.class));
			Iterator<MediaController> iterator = mediaControllerList.iterator();
			while (iterator.hasNext()) {
				
				Log.e("sendHeadsetHookLollipop", "step 3");
				
				MediaController mediaController = iterator.next();
				// Only the first session owned by the telecom package gets the event, and only as
				// a single ACTION_UP without a matching down.
				if ("com.android.server.telecom".equals(mediaController.getPackageName())) {
					mediaController.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
					break;
				}
			}
		} catch (SecurityException e) {
			
			Log.e("sendHeadsetHookLollipop", "step 4(Exception)");
			
		}
		
		Log.e("sendHeadsetHookLollipop", "step 5");
	}
	
	
	private void acceptCall() {
		
		// Grab the current headset state
		
		Log.e("acceptCall()", "--->Step 7");
		
		// True only on HTC devices with no wired headset plugged in; then a headset-plug broadcast
		// with state 0 goes out before the key press and again in the finally block.
		final boolean toggleHeadset = MANUFACTURER_HTC.equalsIgnoreCase(Build.MANUFACTURER) && (!audioManager.isWiredHeadsetOn());
		if (toggleHeadset) {
			broadcastHeadsetConnected(false);
		}
		
		Log.e("acceptCall()", "--->Step 8");

		// Simulate a press of the headset button to pick up the call
		new Thread(new Runnable() {   
			

			public void run() {

				try {
					
					Log.e("acceptCall()", "--->Step 9");
					
					// KEYCODE_HEADSETHOOK is 79, so the command is "input keyevent 79". A process
					// that starts without IOException counts as success, and the broadcasts are
					// skipped whatever the command's result.
					String command = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
					Runtime.getRuntime().exec(command);

				} catch (IOException e) {
					
					Log.e("acceptCall()", "--->Step 10");
					
					// runtime.exec( failed, so send keyevent intents

					String enforcedPerm="android.permission.CALL_PRIVILEGED";
	
					Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
							  Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
					
					Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
							  Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
					
					// Ordered broadcasts restricted to receivers holding CALL_PRIVILEGED, sent as
					// a down then an up.
					AutoAnswerIntentService.this.sendOrderedBroadcast(btnDown, enforcedPerm);
					
					AutoAnswerIntentService.this.sendOrderedBroadcast(btnUp, enforcedPerm);

				} finally {
					// Reset the headset state
					if (toggleHeadset) {
						// Sends the same disconnected state as the broadcast before the thread
						// started, so the reset broadcast matches the first one.
						broadcastHeadsetConnected(false);
					}
				}
				
				Log.e("acceptCall()", "--->Step 11");
				
			}
		}).start();
	}

	private void broadcastHeadsetConnected(boolean connected) {
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		// FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime;
		// "state" 1 means plugged and 0 unplugged, and any exception from sending is swallowed.
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra("state", connected ? 1 : 0);
		intent.putExtra("name", "mysms");
		
		try {
			sendOrderedBroadcast(intent, null);
		} catch (Exception e) {
		}
	}

	private void enableSpeakerPhone(Context context) {
		AudioManager lAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		
		lAudioManager.setSpeakerphoneOn(true);
	}

	private void answerPhoneHeadsethook(Context context) {
		// Simulate a press of the headset button to pick up the call
		
		Log.e("answerPhoneHeadsethook", "Step 1");
		
		Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_HEADSETHOOK));
		context.sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");

		Log.e("answerPhoneHeadsethook", "Step 2");
		
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
		
		Log.e("answerPhoneHeadsethook", "Step 3");
		
		context.sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
		
		Log.e("answerPhoneHeadsethook", "Step 4");
	}

	private void answerPhoneAidl(Context context) throws Exception {
	
		Log.e("answerPhoneAid1", "Step 1");
		// Set up communication with the telephony service
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // Resolves the runtime class of the manager; getDeclaredMethod sees only methods declared
	    // on that class and throws NoSuchMethodException if getITelephony is absent.
	    Class<?> c = Class.forName(tm.getClass().getName());
	    Method m = c.getDeclaredMethod("getITelephony");
	    
	    Log.e("answerPhoneAid1", "Step 2");
	    
	    // Needed because getITelephony is not public; without it invoke throws
	    // IllegalAccessException.
	    m.setAccessible(true);
	    ITelephony telephonyService = (ITelephony)m.invoke(tm); // Get the internal ITelephony object
	    
	    Log.e("answerPhoneAid1", "Step 3");
	    
	    // Silence the ringer and answer the call!
	    telephonyService.silenceRinger();
	    
	    Log.e("answerPhoneAid1", "Step 4");
	    
	    // Runs after silenceRinger; an exception from either call propagates to the fallback in
	    // onHandleIntent.
	    telephonyService.answerRingingCall();
	    
	    Log.e("answerPhoneAid1", "Step 5");
	}

}
