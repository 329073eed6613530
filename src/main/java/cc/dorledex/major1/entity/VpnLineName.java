/*
 * One localized name of a line, compared by value so that VpnLine.equals can compare lineName
 * lists.
 */
package cc.dorledex.major1.entity;

import java.util.Objects;

/**
 * Name of a line in one language.
 */
public class VpnLineName {

    private String language;
    private String name;

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VpnLineName)) {
            return false;
        }
        VpnLineName other = (VpnLineName) o;
        // Both language and name must match; two nulls count as equal.
        return Objects.equals(language, other.language) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(language, name);
    }

    @Override
    public String toString() {
        // Gives for example "en:Default", which is how the names appear inside VpnLine.toString.
        return language + ":" + name;
    }
}
