/*
 * Describes one installed app in the smart-mode app list, with equality and hashing tied to the
 * package name and an ordering that puts selected apps first. Because equals and compareTo use
 * different fields, two entries can compare as 0 by sort key and name while still being unequal.
 */
package cc.dorledex.major1.entity;

import android.content.Context;

import cc.dorledex.major1.R;

/**
 * An installed app of the smart-mode list. sortKey 1 marks an accelerated (selected) app. Two
 * entries are equal when their package names are; selected apps sort first, then by name.
 * No field name holds "id", so JsonUtils.toJsonExcludingIdFields keeps them all.
 */
public class AppInfo implements Comparable<AppInfo> {

    private String appName;
    private String packageName;
    /**
     * Only the value 1 counts as accelerated; any other value falls into the other group.
     */
    private int sortKey;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * Header text of the group this app is shown in.
     */
    public String getCategoryName(Context context) {
        // Chooses the header resource from sortKey, so the group must match the sort order used by
        // compareTo.
        return context.getString(sortKey == 1 ? R.string.app_category_accelerated : R.string.app_category_other);
    }

    @Override
    public int compareTo(AppInfo other) {
        if (sortKey != other.sortKey) {
            // The arguments are swapped so that higher keys sort first. Example: this has sortKey
            // 1 and other has 0, so Integer.compare(0, 1) is -1 and this comes first.
            return Integer.compare(other.sortKey, sortKey);
        }
        // A null name is treated as "" and so sorts before any named app of the same group. Case
        // is ignored, so "maps" and "Maps" compare as 0.
        String a = appName == null ? "" : appName;
        String b = other.appName == null ? "" : other.appName;
        return a.compareToIgnoreCase(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppInfo)) {
            return false;
        }
        // Only the package name decides equality, so two entries with different display names but
        // the same package are equal.
        String other = ((AppInfo) o).packageName;
        return packageName == null ? other == null : packageName.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals, so equal entries land in the same hash bucket.
        return packageName == null ? 0 : packageName.hashCode();
    }

    @Override
    public String toString() {
        return appName + "(" + packageName + ")";
    }
}
