/*
 * Describes one entry of the pay-way dialog: an internal name, a label to show and an Android
 * drawable resource id for its logo, all set through setters.
 */
package cc.dorledex.major1.entity;

/**
 * A pay way offered in the pay-way dialog.
 */
public class PayWay {

    private String name;
    private String displayName;
    /**
     * An Android resource id; 0 is never a valid one, so a logo that was never set stays 0.
     */
    private int logoResId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getLogoResId() {
        return logoResId;
    }

    public void setLogoResId(int logoResId) {
        this.logoResId = logoResId;
    }
}
