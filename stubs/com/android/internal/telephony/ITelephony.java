/*
 * Stand-in for the platform's hidden telephony interface, declaring the three calls the app makes
 * so that it compiles; on a device and under Robolectric the platform's own class is loaded.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	void silenceRinger() throws RemoteException;
}
