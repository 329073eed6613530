/*
 * Names the edges a pull-to-refresh layout accepts a pull from.
 */
package cc.dorledex.major1.view.swiperefresh;

/**
 * Edges a SwipyRefreshLayout can be pulled from: TOP (pull down), BOTTOM (pull up) or BOTH.
 */
public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
