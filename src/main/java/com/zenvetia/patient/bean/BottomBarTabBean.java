/*
 * Describes one bottom bar tab and stays fixed after construction. The constructor stores a title
 * and two icon resource ids, and the CustomTabEntity getters return them so the tab layout can
 * switch icons when a tab is selected.
 */
package com.zenvetia.patient.bean;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * One bottom bar tab: title and its selected / unselected icons.
 */
public class BottomBarTabBean implements CustomTabEntity {
    private String title;
    private int selectedIcon;
    private int unSelectedIcon;

    public BottomBarTabBean(String title, int selectedIcon, int unSelectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unSelectedIcon = unSelectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unSelectedIcon;
    }
}
