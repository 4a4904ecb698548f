package org.vv.vo;

/**
 * An entry of the more-apps list; icon is the drawable name, resolved to iconResId by the list.
 */
public class App {
    private final String name;
    private final String intro;
    private final String icon;
    private final String packageName;
    private int iconResId;

    public App(String name, String intro, String icon, String packageName) {
        this.name = name;
        this.intro = intro;
        this.icon = icon;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
