/*
 * Models one VPN line as the server sends it, plus client state for display and testing. Server
 * fields are read-only; the client fields have setters. equals and hashCode use the same twelve
 * server fields, so a line can be found in a set, a map or a list lookup even when its client
 * fields differ.
 */
package cc.dorledex.major1.entity;

import java.util.List;
import java.util.Objects;

/**
 * A VPN line from the server. mode: 0 free, 1 VIP. abroad: 1 abroad, 0 China. auto: 0 means not
 * used by the automatic choice. delay (ms) is added to the measured ping.
 * <p/>
 * Two lines are equal when all server values are equal; the client fields (default order, group
 * image, test speed, signal) are left out, so a line read back from the prefs equals the same
 * line of a fresh list.
 */
public class VpnLine {

    private String host;
    private int port;
    private String os;
    private int abroad;
    private int groupId;
    private int mode;
    private int delay;
    private int auto;
    private String provider;
    private String ruleUrl;
    private String defaultRuleUrl;
    private List<VpnLineName> lineName;

    // 客户端字段
    private int defaultOrder;
    private String clientGroupImgUrlZ;
    private String clientTestSpeed;
    private int clientSignal;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getOs() {
        return os;
    }

    public int getAbroad() {
        return abroad;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getMode() {
        return mode;
    }

    public int getDelay() {
        return delay;
    }

    public int getAuto() {
        return auto;
    }

    public String getProvider() {
        return provider;
    }

    public String getRuleUrl() {
        return ruleUrl;
    }

    public String getDefaultRuleUrl() {
        return defaultRuleUrl;
    }

    public List<VpnLineName> getLineName() {
        return lineName;
    }

    public void setDefaultOrder(int defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public void setClientGroupImgUrlZ(String clientGroupImgUrlZ) {
        this.clientGroupImgUrlZ = clientGroupImgUrlZ;
    }

    public String getClientTestSpeed() {
        return clientTestSpeed;
    }

    public void setClientTestSpeed(String clientTestSpeed) {
        this.clientTestSpeed = clientTestSpeed;
    }

    public int getClientSignal() {
        return clientSignal;
    }

    public void setClientSignal(int clientSignal) {
        this.clientSignal = clientSignal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, and lets an instance of a subclass equal a VpnLine.
        if (!(o instanceof VpnLine)) {
            return false;
        }
        VpnLine other = (VpnLine) o;
        // The primitive fields are compared first as a cheap early exit. Objects.equals counts two
        // nulls as equal, so lines that both lack a host or rule URL still match. lineName is
        // compared as a list, which needs the same names in the same order, each compared by
        // VpnLineName.equals.
        return port == other.port && abroad == other.abroad && groupId == other.groupId
                && mode == other.mode && delay == other.delay && auto == other.auto
                && Objects.equals(host, other.host) && Objects.equals(os, other.os)
                && Objects.equals(provider, other.provider) && Objects.equals(ruleUrl, other.ruleUrl)
                && Objects.equals(defaultRuleUrl, other.defaultRuleUrl)
                && Objects.equals(lineName, other.lineName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal lines always get equal hashes; a
        // field added to one of the two methods must be added to the other.
        return Objects.hash(host, port, os, abroad, groupId, mode, delay, auto, provider, ruleUrl,
                defaultRuleUrl, lineName);
    }

    @Override
    public String toString() {
        // Omits os, delay, provider and the rule URLs, so two lines with the same text here may
        // still be unequal.
        return "VpnLine{host=" + host + ", port=" + port + ", abroad=" + abroad + ", groupId=" + groupId
                + ", mode=" + mode + ", auto=" + auto + ", lineName=" + lineName + "}";
    }
}
