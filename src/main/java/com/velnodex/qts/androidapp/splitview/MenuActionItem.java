/*
 * Lists the side menu's entries with fixed ids, including a divider entry, and builds the ordered
 * item arrays for each menu variant, returning a new array on every call.
 */
package com.velnodex.qts.androidapp.splitview;

public enum MenuActionItem {

    SYNC(0), SURVEYS(1),
    SECTION_DIVIDER(2), SETTINGS(3),
    HELP(4), FEEDBACK(5),
    LOGIN(6);

    private int id;

    MenuActionItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Ids are distinct, so this is true only for SECTION_DIVIDER.
     */
    public boolean isSection() {
        return (id == SECTION_DIVIDER.getId());
    }

    public static MenuActionItem[] getMainMenuActionItems() {
        return new MenuActionItem[]{SYNC, SURVEYS, SECTION_DIVIDER, SETTINGS, HELP, FEEDBACK};
    }

    public static MenuActionItem[] getDataMenuActionItems() {
        return new MenuActionItem[]{SYNC, SURVEYS, SECTION_DIVIDER, SETTINGS};
    }

    public static MenuActionItem[] getDemoMenuActionItems() {
        return new MenuActionItem[]{SURVEYS, SECTION_DIVIDER, LOGIN, HELP};
    }
}
