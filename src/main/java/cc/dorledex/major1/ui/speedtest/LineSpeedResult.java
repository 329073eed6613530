/*
 * Collects one line's three measured speeds, each with the URL it was measured on, and orders
 * results by VPN speed. host and lineName are fixed at construction; every speed stays 0 until it
 * is set.
 */
package cc.dorledex.major1.ui.speedtest;

/**
 * 单条线路的测速结果: probe, direct and through-the-VPN download speeds. Sorted fastest VPN speed
 * first.
 */
public class LineSpeedResult implements Comparable<LineSpeedResult> {

    private String host;
    private String lineName;
    private double probeSpeed;
    private String probeUrl;
    private double directSpeed;
    private String directUrl;
    private double vpnSpeed;
    private String vpnUrl;

    public LineSpeedResult(String host, String lineName) {
        this.host = host;
        this.lineName = lineName;
    }

    public String getLineName() {
        return lineName;
    }

    public double getProbeSpeed() {
        return probeSpeed;
    }

    public double getDirectSpeed() {
        return directSpeed;
    }

    public double getVpnSpeed() {
        return vpnSpeed;
    }

    public void setProbeSpeed(double probeSpeed) {
        this.probeSpeed = probeSpeed;
    }

    public void setProbeUrl(String probeUrl) {
        this.probeUrl = probeUrl;
    }

    public void setDirectSpeed(double directSpeed) {
        this.directSpeed = directSpeed;
    }

    public void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
    }

    public void setVpnSpeed(double vpnSpeed) {
        this.vpnSpeed = vpnSpeed;
    }

    public void setVpnUrl(String vpnUrl) {
        this.vpnUrl = vpnUrl;
    }

    @Override
    public int compareTo(LineSpeedResult other) {
        // Swapping the arguments of Double.compare sorts in descending order: with speeds 5.0 and
        // 2.0 the 5.0 result compares as smaller and comes first. Double.compare puts NaN above
        // every number, so a NaN speed sorts first.
        return Double.compare(other.vpnSpeed, vpnSpeed);
    }
}
