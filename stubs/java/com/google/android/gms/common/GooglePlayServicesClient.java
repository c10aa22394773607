package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for the Play services client interface: a client that connects to the device's
 * service, with the callbacks it reports its connection through.
 */
public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
