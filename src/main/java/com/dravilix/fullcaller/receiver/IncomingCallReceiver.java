/*
 * Shows a full-screen overlay for an incoming call and drives the call from its buttons. onReceive
 * reacts to a ringing phone-state broadcast by storing the context and number in fields, then
 * hands off through a background thread to handler. handler builds the overlay, looks up the
 * caller in contacts and picks a contact video, an image or a random background. A PhoneReceiver
 * registered there switches the overlay to its in-call layout on off-hook and tears it down on
 * idle; the reject, end and dial buttons do the same teardown themselves. The mute and speaker
 * flags are shared fields that are reset on each ring.
 */
package com.dravilix.fullcaller.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;
import com.dravilix.fullcaller.NewThumbnailLoader;
import com.dravilix.fullcaller.PreferencesManager;
import com.dravilix.fullcaller.R;
import com.dravilix.fullcaller.service.AutoAnswerIntentService;
import com.dravilix.fullcaller.ui.CallLogActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Random;

public class IncomingCallReceiver extends BroadcastReceiver {

	public static final String CALL_ACTION_INCOMING = "com.km.fullcallerutil.INCOMING";
	private static final String TAG = "KM";
	private File cacheDir;

	/**
	 * Set on every onReceive and read later by handler, the listeners and the helpers, so they all
	 * work against the context of the latest broadcast.
	 */
	Context context;
	private ITelephony telephonyService;
	String phonenumber;

	/**
	 * A fresh Message is made for each ring; an arg1 of 991 is the only code handler acts on.
	 */
	Message msg = null;
	private WindowManager windowManager;
	/**
	 * Overlay root for the current ring; it is replaced on each ring and removed from
	 * windowManager by whichever teardown path runs.
	 */
	RelativeLayout displayView;
	private VideoView mVideoView;
	/**
	 * Kept in fields so the buttons and PhoneReceiver itself can each unregister the listener with
	 * LISTEN_NONE.
	 */
	PhoneReceiver phoneReceiver;
	TelephonyManager manager;
	/**
	 * Toggle states of the overlay's mute and speaker buttons; both start false for each ring.
	 */
	private Boolean mute = false, sound = false;

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		this.context = context;

		if (null != bundle) {
			// On API 21 and up, the broadcast is ignored unless this package name appears in the
			// secure setting that lists enabled notification listeners. Below 21 the check is
			// skipped, and every broadcast with extras goes on.
			boolean isNotificationEnabled = false;
			if (Build.VERSION.SDK_INT >= 21) {
				String string = Settings.Secure.getString(context.getContentResolver(),
						"enabled_notification_listeners");
				if (string != null && string.contains(context.getPackageName())) {
					isNotificationEnabled = true;
				}
			}

			if (Build.VERSION.SDK_INT >= 21 && !isNotificationEnabled) {
				return;
			}

			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			// Only the ringing state is handled here; off-hook and idle are followed by
			// PhoneReceiver once the overlay is up.
			if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
				mute = false;
				sound = false;
				msg = new Message();
				phonenumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

				// The overlay is not built in onReceive: this thread posts msg to handler, and the
				// view work then runs on handler's looper.
				Thread delayTimer = new Thread() {
					public Handler mHandler;

					public void run() {
						try {
							sleep(0);
						} catch (InterruptedException e) {
							return;
						} finally {

							// Because this is in finally, the message is sent even when the sleep
							// is interrupted and run returns.
							msg.arg1 = 991;
							handler.sendMessage(msg);
						}
					}
				};
				delayTimer.start();
			}
		}
	}

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that constructs
	 * this receiver.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.arg1 == 991) {
				if (windowManager == null) {
					windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				}
				// A new listener is made for each ring and registered for call-state changes only.
				phoneReceiver = new PhoneReceiver(context);
				manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				manager.listen(phoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);
				RelativeLayout group = new RelativeLayout(context);
				// With a non-null root, inflate attaches the layout to group and returns group, so
				// displayView is that wrapper RelativeLayout.
				displayView = (RelativeLayout) RelativeLayout.inflate(context, R.layout.activity_fullcaller, group);
				Log.v(TAG, "View Class:" + displayView);
				mVideoView = (VideoView) displayView.findViewById(R.id.videoview);
				final MediaController controller = new MediaController(context);
				controller.setAnchorView(mVideoView);

				final ImageView displayContact = (ImageView) displayView.findViewById(R.id.contact_image_view);
				Log.v(TAG, "Display Contact :" + displayContact);
				TextView mtxtContactname = (TextView) displayView.findViewById(R.id.txtview_contact_name);
				TextView mtxtContactNumber = (TextView) displayView.findViewById(R.id.txtview_contact_number);
				final ImageButton speakerButton = (ImageButton) displayView.findViewById(R.id.imageButton_speaker_state);
				final ImageButton muteButton = (ImageButton) displayView.findViewById(R.id.imageButton_mute_state);
				ImageButton dialButton = (ImageButton) displayView.findViewById(R.id.imageButton_showdialpad);

				speakerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The icon is picked from the state before the toggle: with sound false,
						// the speakeroff icon is shown and the speaker is then switched on.
						if (sound)
							speakerButton.setBackgroundResource(R.drawable.ic_action_speakeron);
						else
							speakerButton.setBackgroundResource(R.drawable.ic_action_speakeroff);
						sound = !sound;
						setSpeakerPhone(sound);
					}
				});

				muteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// As with the speaker, the icon comes from the old mute state. Muting
						// switches the ringer mode to silent rather than muting the call
						// microphone; the ringer comes back when the call ends.
						if (mute)
							muteButton.setBackgroundResource(R.drawable.ic_action_soundon);
						else
							muteButton.setBackgroundResource(R.drawable.ic_action_soundoff);
						mute = !mute;
						setMute(mute);
					}
				});

				dialButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Unregisters first, so a later idle state does not try to remove the view
						// again or open the call log; the call itself is left running.
						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
						try {
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				Button acceptBtn = (Button) displayView.findViewById(R.id.button_accept);
				Button rejectBtn = (Button) displayView.findViewById(R.id.button_reject);
				Button endBtn = (Button) displayView.findViewById(R.id.button_endcall);

				acceptBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						LinearLayout incominglayout = (LinearLayout) displayView
								.findViewById(R.id.linearLayout_incomingcall);
						// Answering is done by AutoAnswerIntentService. The overlay only swaps to
						// its in-call buttons and hides mute, which acts on the ringer alone.
						incominglayout.setVisibility(View.GONE);

						Intent broadcastIntent = new Intent(context, AutoAnswerIntentService.class);
						context.startService(broadcastIntent);

						LinearLayout outgoinglayout = (LinearLayout) displayView
								.findViewById(R.id.linearLayout_outgoingcall);
						outgoinglayout.setVisibility(View.VISIBLE);

						muteButton.setVisibility(View.INVISIBLE);

					}
				});

				Log.v(TAG, "rejectBtn = " + rejectBtn);
				rejectBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Log.v(TAG, "Onclick of Reject");

						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						try {
							// getITelephony is not public, so it is found by reflection on the
							// runtime class of the TelephonyManager and made accessible. Any
							// failure along the way is only logged, and the overlay is still torn
							// down.
							Class c = Class.forName(tm.getClass().getName());
							Method m = c.getDeclaredMethod("getITelephony");
							m.setAccessible(true);
							telephonyService = (ITelephony) m.invoke(tm);
							telephonyService.endCall();
						} catch (Throwable e) {
							Log.v(TAG, "Error Rejecting call", e);
						}
						// Unregistering before removal keeps the idle callback for this call from
						// running the same teardown a second time.
						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
						// The ringer mode is put back to normal if the overlay had silenced it.
						if (mute)
							setMute(mute = false);

						if (PreferencesManager.isShowCallLog(context)) {
							// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
							// non-activity context.
							context.startActivity(new Intent().setClass(context, CallLogActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}

						// Remove the window.
						try {
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				endBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Does the same teardown as reject: end the call through ITelephony,
						// unregister, restore the ringer, maybe open the call log, then remove the
						// overlay.
						Log.v(TAG, "Onclick of Reject");

						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						try {
							Class c = Class.forName(tm.getClass().getName());
							Method m = c.getDeclaredMethod("getITelephony");
							m.setAccessible(true);
							telephonyService = (ITelephony) m.invoke(tm);
							telephonyService.endCall();
						} catch (Throwable e) {
							Log.v(TAG, "Error Rejecting call", e);
						}
						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
						if (mute)
							setMute(mute = false);

						if (PreferencesManager.isShowCallLog(context)) {
							context.startActivity(new Intent().setClass(context, CallLogActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}

						// Remove the window.
						try {
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				// A TYPE_PHONE window filling the screen; FLAG_NOT_FOCUSABLE keeps it from taking
				// key input focus.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN,
						PixelFormat.TRANSLUCENT);

				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.x = 0;
				params.y = 0;
				// Added here; the contact text, media and layout visibility set below all update
				// the view that is already in the window.
				windowManager.addView(displayView, params);
				String contactname = "Unknown";
				String id = "";
				String detail = loadCallerDetail();
				// For example, "Ann;42" gives contactname "Ann" and id "42"; an empty detail
				// leaves "Unknown" and an empty id.
				if (!TextUtils.isEmpty(detail)) {
					// The detail string is "name;id" as built by loadCallerDetail; the id follows
					// the last ';', since a name may hold one too.
					contactname = detail.substring(0, detail.lastIndexOf(";"));
					id = detail.substring(detail.lastIndexOf(";") + 1);
				}
				// With no contact id, the default video is tried through loadImageVideo with an
				// empty id, which switches to "default" when nothing is stored for it.
				if (!TextUtils.isEmpty(id))
					loadImageVideo(id, displayContact);
				else {
					// load the default image & video
					if (PreferencesManager.isDefaultVideoSet(context))
						loadImageVideo(id, displayContact);
					else {
						int[] backgrounds = { R.drawable.background1, R.drawable.background2, R.drawable.background3,
								R.drawable.background4 };
						Random r = new Random();

						mVideoView.setVisibility(View.GONE);
						displayContact.setVisibility(View.VISIBLE);
						// nextInt(4) yields 0 to 3, one index into the four backgrounds.
						displayContact.setBackgroundResource(backgrounds[r.nextInt(backgrounds.length)]);
					}
				}

				// Each ring inflates a fresh view, and these lines give it its starting
				// incoming-call layout with mute showing.
				muteButton.setVisibility(View.VISIBLE);

				LinearLayout incominglayout = (LinearLayout) displayView.findViewById(R.id.linearLayout_incomingcall);
				incominglayout.setVisibility(View.VISIBLE);

				LinearLayout outgoinglayout = (LinearLayout) displayView.findViewById(R.id.linearLayout_outgoingcall);
				outgoinglayout.setVisibility(View.GONE);

				mtxtContactname.setText(contactname + " Calling");
				mtxtContactNumber.setText(phonenumber);
			}
		}
	};

	/**
	 * Loops the contact video and sets both channel volumes to 0, so only the picture plays.
	 */
	MediaPlayer.OnPreparedListener mListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.setLooping(true);
			mp.setVolume(0, 0);
		}
	};

	/**
	 * Looks up phonenumber in contacts and returns "name;id". If several rows match, the loop
	 * keeps overwriting, so the last row wins. An empty name becomes "Unknown", and no cursor or
	 * no rows give an empty string.
	 */
	private String loadCallerDetail() {
		String details = "";
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber));
		String[] mPhoneNumberProjection = { PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts._ID };
		Cursor cursor = cr.query(uri, mPhoneNumberProjection, null, null, null);
		if (null != cursor) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
				if (TextUtils.isEmpty(name))
					name = "Unknown";
				String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				details = name + ";" + id;
			}
			cursor.close();
		}
		return details;
	}

	/**
	 * Finds a file in the Videos folder on external storage whose name before the first dot equals
	 * contactID, ignoring case and surrounding spaces; "42.mp4" matches id "42". With no match, or
	 * a folder that can't be listed, contactID itself comes back, so callers check File.exists
	 * before using it.
	 */
	public String getVideo(String contactID) {
		String videoname = contactID;
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/dexati/fullcaller/Videos/");
		File list[] = mediaStorageDir.listFiles();
		if (list != null) {
			for (File f : list) {
				// A file name with no dot is no stored video, so it is skipped.
				if (f.getName().contains(".")
						&& f.getName().substring(0, f.getName().indexOf(".")).trim().equalsIgnoreCase(contactID.trim())) {
					videoname = f.getAbsolutePath();
					break;
				}
			}
		} else {
			return videoname;
		}
		return videoname;
	}

	private void setSpeakerPhone(boolean start) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(start);
	}

	/**
	 * Mutes by changing the ringer mode, not the microphone; unmuting always sets normal mode,
	 * whatever mode was set before.
	 */
	private void setMute(boolean mute) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (mute) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} else {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
	}

	/**
	 * Picks the media for id. If the contact has neither a stored video nor an HD image and a
	 * default video is set, id becomes "default". A found video plays in mVideoView; otherwise the
	 * video view is hidden and the loader's bitmap for id + ".jpeg" is shown.
	 */
	private void loadImageVideo(String id, ImageView displayContact) {
		boolean isDefaultVideoSet = PreferencesManager.isDefaultVideoSet(context);
		cacheDir = new File(Environment.getExternalStorageDirectory(), "/dexati/fullcaller/Videos");

		// The screen size is handed to NewThumbnailLoader together with the application context.
		Display display = windowManager.getDefaultDisplay();
		Point p = getDisplaySize(display);
		int screenWidth = p.x;
		int screenHeight = p.y;

		NewThumbnailLoader mloader = new NewThumbnailLoader(context.getApplicationContext(), screenWidth, screenHeight);
		if (!isUserHavePhotoOrVideo(id, mloader) && isDefaultVideoSet) {
			id = "default";
		}
		String videoFile = getVideo(id);

		if (!TextUtils.isEmpty(videoFile) && new File(videoFile).exists()) {
			final File f = new File(videoFile);
			mVideoView.setVideoURI(Uri.parse(f.getAbsolutePath()));
			mVideoView.setOnPreparedListener(mListener);
			mVideoView.requestFocus();
			mVideoView.start();
		} else {
			mVideoView.setVisibility(View.GONE);
			displayContact.setVisibility(View.VISIBLE);

			Bitmap bitmap = mloader.getBitmap(null, id, id + ".jpeg");
			displayContact.setImageBitmap(bitmap);
		}
	}

	/**
	 * True when a video file for id exists or the loader reports an HD image for it.
	 */
	private boolean isUserHavePhotoOrVideo(String id, NewThumbnailLoader mloader) {
		String videoFile = getVideo(id);
		return (!TextUtils.isEmpty(videoFile) &&
				new File(videoFile).exists()) || mloader.hasHDImage(id);
	}

	/**
	 * Like the image branch of loadImageVideo, but it takes its own WindowManager, asks for id +
	 * ".jpg" and sets the bitmap as the background rather than the image content.
	 */
	private void loadImage(String id, ImageView displayContact) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		Point p = getDisplaySize(display);
		int screenWidth = p.x;
		int screenHeight = p.y;

		NewThumbnailLoader mloader = new NewThumbnailLoader(context.getApplicationContext(), screenWidth, screenHeight);
		Bitmap bitmap = mloader.getBitmap(null, id, id + ".jpg");
		displayContact.setBackgroundDrawable(new BitmapDrawable(bitmap));

	}

	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/**
	 * Follows the call state while the overlay is up; handler registers it, and it unregisters
	 * itself on idle or is unregistered by the buttons.
	 */
	class PhoneReceiver extends PhoneStateListener {

		Context context;

		PhoneReceiver(Context context) {
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			Log.v(TAG, "State Changed Receiver :" + state + ", Date :" + new Date());

			// Idle means the call ended or was missed: this runs the same teardown as the end
			// button, minus ending the call.
			if (state == TelephonyManager.CALL_STATE_IDLE) {

				manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
				if (mute)
					setMute(mute = false);
				if (PreferencesManager.isShowCallLog(context)) {
					context.startActivity(new Intent().setClass(context, CallLogActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}

				// Remove the window.
				try {
					windowManager.removeView(displayView);
				} catch (Exception e) {
					Log.v(TAG, "Error Removing View", e);
				}
				displayView.setVisibility(View.INVISIBLE);
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Off-hook, however the call was answered, moves the overlay to its in-call
				// layout, as the accept button does.
				ImageButton muteButton = (ImageButton) displayView.findViewById(R.id.imageButton_mute_state);
				muteButton.setVisibility(View.INVISIBLE);

				LinearLayout incominglayout = (LinearLayout) displayView.findViewById(R.id.linearLayout_incomingcall);
				incominglayout.setVisibility(View.GONE);

				LinearLayout outgoinglayout = (LinearLayout) displayView.findViewById(R.id.linearLayout_outgoingcall);
				outgoinglayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
