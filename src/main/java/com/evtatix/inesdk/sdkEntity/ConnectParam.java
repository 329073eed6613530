/*
 * Carries one connect request's inputs as a plain bean. authKey, token and cpOrderNo have getters
 * but no setters here, so they stay null unless filled without setters.
 */
package com.evtatix.inesdk.sdkEntity;

import java.util.List;

/**
 * What INEControler.connect needs for one connect: the credentials from the server (authKey,
 * token, cpOrderNo), the proxy server and its lines, DNS, and the tunnel options.
 */
public class ConnectParam {

    /**
     * Utils.getEncryptordec decodes it to the JSON that Params is read from.
     */
    private String authKey;
    private String token;
    private String cpOrderNo;
    private String ip;
    private int port;
    /**
     * When handed to IniUtil.createProxyGroupRuleFile, list order decides which server becomes
     * line1, line2 and so on.
     */
    private List<Line> lines;
    private String dns;
    private String dnsType;
    private boolean smart;
    private int smartTime;
    private boolean dnsOverTcp;
    private boolean udpOverTcp;
    private long flowLimit;
    private long flowCurrent;

    public String getAuthKey() {
        return authKey;
    }

    public String getToken() {
        return token;
    }

    public String getCpOrderNo() {
        return cpOrderNo;
    }

    public String getIp() {
        return ip;
    }

    /**
     * ip and port can be replaced after the object is built, so readers see the last values set.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getDnsType() {
        return dnsType;
    }

    public void setDnsType(String dnsType) {
        this.dnsType = dnsType;
    }

    public boolean isSmart() {
        return smart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
    }

    public int getSmartTime() {
        return smartTime;
    }

    public void setSmartTime(int smartTime) {
        this.smartTime = smartTime;
    }

    public boolean isDnsOverTcp() {
        return dnsOverTcp;
    }

    public void setDnsOverTcp(boolean dnsOverTcp) {
        this.dnsOverTcp = dnsOverTcp;
    }

    public boolean isUdpOverTcp() {
        return udpOverTcp;
    }

    public void setUdpOverTcp(boolean udpOverTcp) {
        this.udpOverTcp = udpOverTcp;
    }

    public void setFlowLimit(long flowLimit) {
        this.flowLimit = flowLimit;
    }

    public void setFlowCurrent(long flowCurrent) {
        this.flowCurrent = flowCurrent;
    }
}
