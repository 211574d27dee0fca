package nic.hp.mdm.model;

/**
 * One entry of the navigation drawer: its title and the displayPosition it opens.
 */
public class NavDrawerItem {
    private final String title;
    private final String displayPosition;

    public NavDrawerItem(String title, String displayPosition) {
        this.title = title;
        this.displayPosition = displayPosition;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayPosition() {
        return displayPosition;
    }
}
