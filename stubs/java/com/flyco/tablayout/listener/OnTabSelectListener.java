// Stand-in for FlycoTabLayout's OnTabSelectListener (com.flyco.tablayout.listener), written from the
// project's callers (MainActivity): told when the user taps a tab.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    /** The user tapped a tab other than the current one; it is already the current tab. */
    void onTabSelect(int position);

    /** The user tapped the tab that was already current. */
    void onTabReselect(int position);
}
