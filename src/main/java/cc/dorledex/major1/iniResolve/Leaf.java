/*
 * Keeps one entry's raw value and its comma-separated fields; the DNS getters read fields by
 * position and fall back to defaults.
 */
package cc.dorledex.major1.iniResolve;

/**
 * One [General] entry of a rule file. A DNS setting's value is "server[,dnsType[,tcp|udp]]":
 * dnsType defaults to "normaldns" and DNS goes over TCP unless the third field is "udp".
 */
public class Leaf {

    private String value;
    private String[] fields;

    Leaf(String value) {
        this.value = value;
        this.fields = value.split(",");
    }

    public String getValue() {
        return value;
    }

    public String getDns() {
        return field(0, "");
    }

    public String getDnsType() {
        return field(1, "normaldns");
    }

    public boolean isDnsOverTcp() {
        return !"udp".equalsIgnoreCase(field(2, "tcp"));
    }

    private String field(int index, String defaultValue) {
        if (index < fields.length && fields[index].trim().length() > 0) {
            return fields[index].trim();
        }
        return defaultValue;
    }
}
