/*
 * Pairs a language's display name with the code saved as the chosen language. Both values are
 * fixed at construction.
 */
package cc.dorledex.major1.entity;

/**
 * A language of the language screen: its shown name and the code stored under "language".
 */
public class LanguageCodeAndName {

    private String name;
    private String code;

    /**
     * The display name comes first and the stored code second; swapping them would save the name
     * as the code.
     */
    public LanguageCodeAndName(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
