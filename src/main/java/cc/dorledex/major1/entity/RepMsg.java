package cc.dorledex.major1.entity;

/**
 * Client-side result holder: a state code (an HTTP code, a server status or a client code such
 * as 4097 for no response), a number and a text.
 */
public class RepMsg {

    private int state;
    private long longA;
    private String strA;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getLongA() {
        return longA;
    }

    public void setLongA(long longA) {
        this.longA = longA;
    }

    public String getStrA() {
        return strA;
    }

    public void setStrA(String strA) {
        this.strA = strA;
    }

    @Override
    public String toString() {
        return "RepMsg{state=" + state + ", longA=" + longA + ", strA=" + strA + "}";
    }
}
