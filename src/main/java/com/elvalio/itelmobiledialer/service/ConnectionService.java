package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.Config;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.Locale;

/**
 * The program's start: finds the network type, builds the SIPProvider from the saved settings and
 * starts it, off the main thread.
 */
public class ConnectionService extends Service {
    public enum NetworkType {
        WIFI, ETISALAT, MOBILE,
    }

    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";

    public static volatile NetworkType networkType;

    public SIPProvider provider;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        String operator = getSystemService(TelephonyManager.class).getNetworkOperatorName();
        if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType.WIFI;
        } else if (operator.toLowerCase(Locale.ROOT).contains("etisalat")) {
            networkType = NetworkType.ETISALAT;
        } else {
            networkType = NetworkType.MOBILE;
        }
        Log.w("ConnectionService", "Network type: " + networkType);
        this.provider = new SIPProvider(this);
        new Thread(this.provider::start, "SIPProvider").start();
    }

    @Override
    public void onDestroy() {
        this.provider.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private SharedPreferences settings() {
        return getSharedPreferences(Config.PREFS, MODE_PRIVATE);
    }

    public String getUserName() {
        return settings().getString(USER_NAME, "");
    }

    public String getPassword() {
        return settings().getString(PASSWORD, "");
    }
}
