/*
 * Carries a result to the UI as a state code, a category id and a text, each replaceable through
 * its setter.
 */
package cc.dorledex.major1.entity;

/**
 * Client-side result holder: a state code (an HTTP code, a server status or a client code such
 * as 4097 for no response), a category id and a text.
 */
public class RepMsg {

    private int state;
    private long categoryId;
    private String text;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Lists all three fields, so one logged RepMsg shows the code and the text together.
     */
    @Override
    public String toString() {
        return "RepMsg{state=" + state + ", categoryId=" + categoryId + ", text=" + text + "}";
    }
}
