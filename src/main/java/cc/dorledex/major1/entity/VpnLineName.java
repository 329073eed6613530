package cc.dorledex.major1.entity;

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
        return eq(language, other.language) && eq(name, other.name);
    }

    @Override
    public int hashCode() {
        return 31 * (language == null ? 0 : language.hashCode()) + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return language + ":" + name;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
