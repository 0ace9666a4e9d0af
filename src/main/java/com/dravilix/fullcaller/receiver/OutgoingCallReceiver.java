/*
 * Waits 900 ms after a broadcast that carries extras, then builds a full-screen overlay window
 * that shows the dialed number, the matching contact's name and either a looping silent video or a
 * picture. The handler registers the inner PhoneStateListener, whose OFFHOOK case switches the
 * overlay to the outgoing layout and whose IDLE case removes it. Button listeners toggle
 * speakerphone and ringer mode, start an answer service, end the call through a reflected
 * telephony interface, and may open the call log. The fields context, phonenumber, windowManager,
 * manager, phoneReceiver and displayView are shared by onReceive, the handler and the listener, so
 * onReceive must run and message 990 must be handled before any button or state callback reads
 * them. Contact media is found by resolving the contact id through the contacts provider, then
 * searching a folder on external storage for a file whose name before the first dot matches that
 * id.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class OutgoingCallReceiver extends BroadcastReceiver {

    public static final String CALL_ACTION_OUTCOMING = "com.km.fullcallerutil.OUTCOMING";
    private static final String TAG = "KM";

    /**
     * Root of the overlay, rebuilt on each 990 message; the dial, reject and end buttons and the
     * IDLE state all remove it from the window manager.
     */
    RelativeLayout displayView;
    TelephonyManager manager;
    PhoneReceiver phoneReceiver;
    Context context;
    /**
     * A fresh Message is made on each broadcast; the delay thread sets its arg1 to 990 before
     * sending it.
     */
    Message msg = null;
    /**
     * Taken from EXTRA_PHONE_NUMBER; used both for the contact lookup and as the number shown on
     * the overlay.
     */
    String phonenumber;
    private File cacheDir;
    private WindowManager windowManager;
    private VideoView mVideoView;
    private ITelephony telephonyService;
    /**
     * Toggle states for the mute and speaker buttons, reset to false on each broadcast.
     */
    private Boolean mute = false;
    private Boolean sound = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this receiver, so the
     * view work below runs there and not on the delay thread; messages with any arg1 other than
     * 990 are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 990) {
                // Cached across messages, so the window service is fetched only the first time.
                if (windowManager == null) {
                    windowManager = (WindowManager) context
                            .getSystemService(Context.WINDOW_SERVICE);
                }

                // A new listener is registered for call-state changes on each message; a button or
                // the IDLE state unregisters it with LISTEN_NONE.
                phoneReceiver = new PhoneReceiver(context);
                manager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                manager.listen(phoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);

                RelativeLayout group = new RelativeLayout(context);
                // Inflating with a non-null root attaches the layout to that root and returns the
                // root, so displayView is the group RelativeLayout holding the inflated content.
                displayView = (RelativeLayout) RelativeLayout.inflate(context,
                        R.layout.activity_fullcaller, group);
                Log.v(TAG, "View Class:" + displayView);

                mVideoView = (VideoView) displayView.findViewById(R.id.videoview);
                MediaController controller = new MediaController(context);
                controller.setAnchorView(mVideoView);
                ImageView displayContact = (ImageView) displayView
                        .findViewById(R.id.contact_image_view);
                Log.v(TAG, "Display Contact :" + displayContact);
                TextView mtxtContactname = (TextView) displayView
                        .findViewById(R.id.txtview_contact_name);
                TextView mtxtContactNumber = (TextView) displayView
                        .findViewById(R.id.txtview_contact_number);

                final ImageButton speakerButton = (ImageButton) displayView
                        .findViewById(R.id.imageButton_speaker_state);
                final ImageButton muteButton = (ImageButton) displayView
                        .findViewById(R.id.imageButton_mute_state);
                ImageButton dialButton = (ImageButton) displayView
                        .findViewById(R.id.imageButton_showdialpad);

                speakerButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The icon is chosen from the value before the flip, then the flipped
                        // value is applied; with sound false, a tap shows the speaker-off image
                        // and turns the speakerphone on.
                        if (sound)
                            speakerButton.setBackgroundResource(R.drawable.ic_action_speakeron);
                        else
                            speakerButton.setBackgroundResource(R.drawable.ic_action_speakeroff);
                        sound = !sound;
                        setSpeakerPhone(sound);

                    }
                });

                muteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same pattern as the speaker button: the icon follows the old value, and
                        // the new value drives the ringer mode.
                        if (mute)
                            muteButton.setBackgroundResource(R.drawable.ic_action_soundon);
                        else
                            muteButton.setBackgroundResource(R.drawable.ic_action_soundoff);
                        mute = !mute;
                        setMute(mute);

                    }
                });

                dialButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only stops listening and hides the overlay, which exposes whatever lies
                        // beneath it; no dial pad is opened here.
                        manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
                        // removeView throws if the view is no longer attached, for example after
                        // the IDLE state already removed it, so the failure is only logged.
                        try {
                            windowManager.removeView(displayView);
                        } catch (Exception e) {
                            Log.v(TAG, "Error Removing View", e);
                        }
                        // Hiding the view as well keeps it out of sight even when the removal
                        // above failed.
                        displayView.setVisibility(View.INVISIBLE);
                    }
                });

                Button acceptBtn = (Button) displayView.findViewById(R.id.button_accept);
                Button rejectBtn = (Button) displayView.findViewById(R.id.button_reject);
                Button endBtn = (Button) displayView.findViewById(R.id.button_endcall);

                acceptBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Starts the answer service, then switches from the incoming to the
                        // outgoing layout and hides the mute button.
                        context.startService(new Intent(context, AutoAnswerIntentService.class));
                        muteButton.setVisibility(View.INVISIBLE);
                        displayView.findViewById(R.id.linearLayout_incomingcall)
                                .setVisibility(View.GONE);
                        displayView.findViewById(R.id.linearLayout_outgoingcall)
                                .setVisibility(View.VISIBLE);

                    }
                });
                Log.v(TAG, "rejectBtn = " + rejectBtn);
                rejectBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.v(TAG, "Onclick of Reject");
                        TelephonyManager telephony = (TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        try {
                            // getDeclaredMethod looks only at methods declared on the runtime
                            // class itself, and setAccessible allows calling a non-public one;
                            // catching Throwable means any failure just logs, and the cleanup
                            // below still runs.
                            Class<?> c = Class.forName(telephony.getClass().getName());
                            Method m = c.getDeclaredMethod("getITelephony");
                            m.setAccessible(true);
                            telephonyService = (ITelephony) m.invoke(telephony);
                            telephonyService.endCall();
                        } catch (Throwable e) {
                            Log.v(TAG, "Error Rejecting call", e);
                        }
                        // Stops call-state callbacks before the overlay is removed, so the
                        // listener no longer acts on this view.
                        manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
                        // The call log opens only when the preference is set;
                        // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not
                        // an Activity, and setFlags replaces any flags before the two addFlags
                        // calls.
                        if (PreferencesManager.isShowCallLog(context)) {
                            context.startActivity(new Intent()
                                    .setClass(context, CallLogActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        try {
                            windowManager.removeView(displayView);
                        } catch (Exception e) {
                            Log.v(TAG, "Error Removing View", e);
                        }
                        displayView.setVisibility(View.INVISIBLE);
                    }
                });
                // Runs the same end-call, unregister, call-log and removal sequence as the reject
                // button.
                endBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.v(TAG, "Onclick of Reject");
                        TelephonyManager telephony = (TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        try {
                            Class<?> c = Class.forName(telephony.getClass().getName());
                            Method m = c.getDeclaredMethod("getITelephony");
                            m.setAccessible(true);
                            telephonyService = (ITelephony) m.invoke(telephony);
                            telephonyService.endCall();
                        } catch (Throwable e) {
                            Log.v(TAG, "Error Rejecting call", e);
                        }
                        manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
                        if (PreferencesManager.isShowCallLog(context)) {
                            context.startActivity(new Intent()
                                    .setClass(context, CallLogActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        try {
                            windowManager.removeView(displayView);
                        } catch (Exception e) {
                            Log.v(TAG, "Error Removing View", e);
                        }
                        displayView.setVisibility(View.INVISIBLE);
                    }
                });

                // A TYPE_PHONE window covering the whole screen; FLAG_NOT_FOCUSABLE keeps key
                // focus with the window behind it.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = 0;
                params.y = 0;
                // The overlay is attached before the contact lookup, so the caller details and
                // media are filled in on a view that is already showing.
                windowManager.addView(displayView, params);

                // Defaults used when no contact matches the number: the name "Unknown" and an
                // empty id.
                String contactname = "Unknown";
                String id = "";
                String detail = loadCallerDetail();
                if (!TextUtils.isEmpty(detail)) {
                    // The detail string is "name;id" as built by loadCallerDetail; the id
                    // follows the last ';', since a name may hold one too.
                    contactname = detail.substring(0, detail.lastIndexOf(";"));
                    // For example "Ann;42" gives name "Ann" and id "42", and "A;B;7" gives "A;B"
                    // and "7".
                    id = detail.substring(detail.lastIndexOf(";") + 1);
                }
                // Three outcomes: a known contact loads its media; an unknown caller with the
                // default-video preference also goes through loadImageVideo with an empty id;
                // otherwise one of four backgrounds is shown.
                if (!TextUtils.isEmpty(id)) {
                    loadImageVideo(id, displayContact);
                } else {
                    if (PreferencesManager.isDefaultVideoSet(context))
                        loadImageVideo(id, displayContact);
                    else {
                        mVideoView.setVisibility(View.GONE);
                        displayContact.setVisibility(View.VISIBLE);
                        int[] backgrounds = new int[]{
                                R.drawable.background1,
                                R.drawable.background2,
                                R.drawable.background3,
                                R.drawable.background4};
                        Random r = new Random();
                        // nextInt(4) yields 0 to 3, so each background index is in range.
                        displayContact.setBackgroundResource(backgrounds[r.nextInt(backgrounds.length)]);
                    }
                }
                // This path always shows the outgoing layout with the mute button hidden, whatever
                // the call direction.
                muteButton.setVisibility(View.GONE);
                displayView.findViewById(R.id.linearLayout_incomingcall)
                        .setVisibility(View.GONE);
                displayView.findViewById(R.id.linearLayout_outgoingcall)
                        .setVisibility(View.VISIBLE);

                // An unmatched number shows "Unknown Calling".
                mtxtContactname.setText(contactname + " Calling");
                mtxtContactNumber.setText(phonenumber);

            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored entirely, and no overlay is built.
        Bundle bundle = intent.getExtras();
        // Stored for the handler and listeners; each broadcast overwrites the previous context.
        this.context = context;
        if (bundle != null) {
            mute = false;
            sound = false;
            msg = new Message();
            phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // Sleeps 900 ms off the receiver's thread; sending from finally posts the message even
            // if the sleep is interrupted.
            Thread delayTimer = new Thread() {
                public void run() {
                    try {
                        sleep(900);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        msg.arg1 = 990;
                        handler.sendMessage(msg);
                    }
                }
            };
            delayTimer.start();
        }

    }

    /**
     * Queries PhoneLookup with the encoded number and returns "name;id". The loop keeps
     * overwriting, so with several matching rows the last one wins, and it returns "" when the
     * cursor is null or empty.
     */
    private String loadCallerDetail() {
        String details = "";
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phonenumber));
        String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID};

        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        if (cursor != null)
            while (cursor.moveToNext()) {

                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing
                // from the result.
                String contactName = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                // An empty name is replaced, so the text before the ';' is never empty.
                if (TextUtils.isEmpty(contactName))
                    contactName = "Unknown";
                String contactId = cursor.getString(cursor
                        .getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                details = contactName + ";" + contactId;
            }
        if (cursor != null)
            cursor.close();

        return details;
    }

    /**
     * Routes call audio to or from the loudspeaker.
     */
    private void setSpeakerPhone(boolean sound) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(sound);
    }

    /**
     * Changes the ringer mode, not the microphone; turning it off always sets NORMAL, whatever the
     * mode was before muting.
     */
    private void setMute(boolean mute) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (mute) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Reads the screen size to size the thumbnail loader, falls back to the "default" id when the
     * contact has no media and the preference is set, and then plays a matching video or shows the
     * loader's ".jpeg" picture.
     */
    private void loadImageVideo(String id, ImageView displayContact) {
        boolean isDefaultVideoSet = PreferencesManager.isDefaultVideoSet(context);
        cacheDir = new File(Environment.getExternalStorageDirectory(), "/dexati/fullcaller/Videos");
        int width, height;
        Display display = windowManager.getDefaultDisplay();
        Point point = getDisplaySize(display);
        width = point.x;
        height = point.y;
        NewThumbnailLoader mloader = new NewThumbnailLoader(context.getApplicationContext(),
                width, height);

        // For example id "42" with no 42.* file and no HD image, while the preference is on,
        // becomes "default".
        if (!isUserHavePhotoOrVideo(id, mloader) && isDefaultVideoSet) {
            id = "default";
        }
        String videoPath = getVideo(id);
        // getVideo returns the id itself when nothing matches, so this existence check is what
        // separates a found file from that fallback.
        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            File video = new File(videoPath);
            mVideoView.setVideoURI(Uri.parse(video.getAbsolutePath()));
            // mListener loops the clip and silences it once it is prepared.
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
     * True if a matching video file exists or the loader reports an HD image for the id.
     */
    private boolean isUserHavePhotoOrVideo(String id, NewThumbnailLoader mloader) {
        String videoPath = getVideo(id);
        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            return true;
        } else if (mloader.hasHDImage(id)) {
            return true;
        }
        return false;

    }

    /**
     * Scans the videos folder and returns the absolute path of the first file whose name before
     * the first dot, trimmed, equals the id ignoring case. For example "42.mp4" and "42.old.mp4"
     * both match "42", but "420.mp4" does not. The id is returned unchanged when nothing matches
     * or the folder cannot be listed. An empty id matches a file whose name starts with a dot.
     */
    public String getVideo(String contactID) {
        File folder = new File(Environment.getExternalStorageDirectory()
                + "/dexati/fullcaller/Videos/");
        String filename = contactID;
        // listFiles returns null when the folder is missing or unreadable, which falls through to
        // returning the id.
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                // A file name without a dot is no stored video, so it is skipped.
                if (file.getName().contains(".") && file.getName()
                        .substring(0, file.getName().indexOf(".")).trim()
                        .equalsIgnoreCase(contactID.trim())) {
                    filename = file.getAbsolutePath();
                    break;
                }
            }
        }
        return filename;
    }

    /**
     * Same display-size loader setup as loadImageVideo, but it fetches its own WindowManager,
     * loads the ".jpg" name, and sets the bitmap as the background rather than the image.
     */
    private void loadImage(String id, ImageView displayContact) {
        int width;
        int height;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = getDisplaySize(display);
        width = point.x;
        height = point.y;
        NewThumbnailLoader mloader = new NewThumbnailLoader(context.getApplicationContext(),
                width, height);

        Bitmap bitmap = mloader.getBitmap(null, id, id + ".jpg");
        displayContact.setBackgroundDrawable(new BitmapDrawable(bitmap));

    }

    /**
     * Display.getSize exists only from API 13, so on older devices the NoSuchMethodError falls
     * back to the deprecated getWidth and getHeight.
     */
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) { // Older device
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * Loops the clip and sets both channel volumes to zero, so the video plays silently over the
     * call.
     */
    MediaPlayer.OnPreparedListener mListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
        }
    };

    /**
     * Acts on the outer displayView, manager and windowManager, so it must only be registered
     * after the handler has set them.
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
            switch (state) {
                // Ringing needs no change to the overlay.
                case TelephonyManager.CALL_STATE_RINGING:

                    break;

                // Once the call is off-hook, it shows the outgoing layout and hides the mute
                // button.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    ImageButton muteButton = (ImageButton) displayView
                            .findViewById(R.id.imageButton_mute_state);
                    muteButton.setVisibility(View.INVISIBLE);
                    displayView.findViewById(R.id.linearLayout_incomingcall)
                            .setVisibility(View.GONE);
                    displayView.findViewById(R.id.linearLayout_outgoingcall)
                            .setVisibility(View.VISIBLE);
                    Log.e("outgoing ", "call is offhook");
                    break;
                // The call has ended: it unregisters and removes the overlay, logging the error if
                // a button already removed it.
                case TelephonyManager.CALL_STATE_IDLE:
                    manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
                    try {
                        windowManager.removeView(displayView);
                    } catch (Exception e) {
                        Log.v(TAG, "Error Removing View", e);
                    }
                    displayView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;

            }
        }
    }
}
