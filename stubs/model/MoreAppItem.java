/*
 * Three final fields, set only in the constructor.
 */
package model;

/**
 * Stand-in for the maker's ad library's more-apps entry: a name, an icon address and a link.
 */
public class MoreAppItem {
    private final String name;
    private final String iconUrl;
    private final String link;

    public MoreAppItem(String name, String iconUrl, String link) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLink() {
        return link;
    }
}
