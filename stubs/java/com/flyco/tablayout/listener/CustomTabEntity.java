// Stand-in for FlycoTabLayout's CustomTabEntity (com.flyco.tablayout.listener), written from the
// project's callers: one tab of CommonTabLayout, as bean/BottomBarTabBean implements it.
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
