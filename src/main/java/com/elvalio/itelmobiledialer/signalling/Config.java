package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;

/**
 * The dialer's settings, kept as text in the app's SharedPreferences under the names of the
 * fields below.
 */
public final class Config {
    public static final String PREFS = "settings";

    public final String SWITCH_IP;
    public final int SWITCH_PORT;
    public final boolean useTCPforSignaling;
    public final boolean useXorEncoding;
    public final int byteSaver;
    private final int headerLength;
    public final String RTP_HEADER;
    public final int socialMediaSocketCount;
    public final int socialPacketSendingLimit;
    public final int enableSocialBypass;
    /** "host:port" entries, separated by commas. */
    final String proxyAddresses;
    /** "host:port" of the TLS signup server; empty signs up over TCP. */
    final String tlsAddress;
    /** Where FetchProviderIpTask reads the switch's address. */
    final String providerUrl;
    /** "tcp", "proxy" or "udp": the media transport. */
    public final String mediaTransport;
    /** The loopback UDP port that the audio engine sends its RTP to; 0 starts no media. */
    public final int mediaPort;

    Config(SharedPreferences prefs) {
        this.SWITCH_IP = prefs.getString("switchIp", "");
        this.SWITCH_PORT = number(prefs, "switchPort", "0");
        this.useTCPforSignaling = Boolean.parseBoolean(prefs.getString("useTCPforSignaling", "true"));
        this.useXorEncoding = Boolean.parseBoolean(prefs.getString("useXorEncoding", "false"));
        this.byteSaver = number(prefs, "byteSaver", "0");
        this.headerLength = number(prefs, "headerLength", "0");
        this.RTP_HEADER = prefs.getString("rtpHeader", "");
        this.socialMediaSocketCount = number(prefs, "socialMediaSocketCount", "4");
        this.socialPacketSendingLimit = number(prefs, "socialPacketSendingLimit", "100");
        this.enableSocialBypass = number(prefs, "enableSocialBypass", "1");
        this.proxyAddresses = prefs.getString("proxyAddresses", "");
        this.tlsAddress = prefs.getString("tlsAddress", "");
        this.providerUrl = prefs.getString("providerUrl", "");
        this.mediaTransport = prefs.getString("mediaTransport", "");
        this.mediaPort = number(prefs, "mediaPort", "0");
    }

    private static int number(SharedPreferences prefs, String name, String defaultValue) {
        return Integer.parseInt(prefs.getString(name, defaultValue));
    }

    public final int getHeaderLength() {
        return this.headerLength;
    }

    public final int getRtpHeaderLength() {
        return this.RTP_HEADER.getBytes().length;
    }

    public final boolean invalidSwitchIpAndPort() {
        return this.SWITCH_IP.isEmpty() || this.SWITCH_PORT <= 0 || this.SWITCH_PORT > 65535;
    }
}
