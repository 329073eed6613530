/*
 * Plain holder of one session's settings: the constructor fills it once, and readers then take it
 * field by field. All fields are public and mutable, so a reader sees whatever was last assigned.
 */
package com.evtatix.inesdk;

/**
 * Settings of one VPN session: built by INEControler.connect, handed to the service with
 * IIneService.start and read by INEService when it starts the helpers and the tunnel.
 */
public class Config {

    public boolean isSmart;
    public int smartTime;
    public boolean isIpv6;
    public boolean isUdpDns;
    public boolean isAuth;
    public boolean dnsOverTcp;
    public boolean udpOverTcp;
    /** Session name shown by the system for the VPN. */
    public String profileName;
    /** Resolved address of the proxy server. */
    public String proxy;
    public String sitekey;
    public String encMethod;
    /**
     * Port of the proxy server named by proxy.
     */
    public int remotePort;
    /** Local port the proxy client listens on and tun2socks sends to. */
    public int localPort = 1080;
    public int mtu;
    public int timeout;
    /** "wifiin-ss|dns|0|type" or "chinanet|dns|0|type", passed to the helpers with -r. */
    public String remoteConfig;
    /** The auth string, passed to the proxy client with -e. */
    public String extra;
    /** DNS server(s) of the tunnel, comma separated. */
    public String dns;
    /** Routes "address/prefix", comma separated. */
    public String routeAdd;

    /**
     * Takes every setting except localPort, in field order. Values are stored as given with no
     * checks, so null strings and zero ports pass through unchanged.
     */
    public Config(boolean isSmart, int smartTime, boolean isIpv6, boolean isUdpDns, boolean isAuth,
                  boolean dnsOverTcp, boolean udpOverTcp, String profileName, String proxy,
                  String sitekey, String encMethod, int remotePort, int mtu, int timeout,
                  String remoteConfig, String extra, String dns, String routeAdd) {
        this.isSmart = isSmart;
        this.smartTime = smartTime;
        this.isIpv6 = isIpv6;
        this.isUdpDns = isUdpDns;
        this.isAuth = isAuth;
        this.dnsOverTcp = dnsOverTcp;
        this.udpOverTcp = udpOverTcp;
        this.profileName = profileName;
        this.proxy = proxy;
        this.sitekey = sitekey;
        this.encMethod = encMethod;
        this.remotePort = remotePort;
        this.mtu = mtu;
        this.timeout = timeout;
        this.remoteConfig = remoteConfig;
        this.extra = extra;
        this.dns = dns;
        this.routeAdd = routeAdd;
    }
}
