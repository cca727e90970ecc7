package com.jalletra.common.models.itmes;

/**
 * One row of the personal center menu, or a blank spacer row.
 */
public class PersonalCenterItems {

    public int iconImage;
    public String name;
    public String content;
    public int type;
    public boolean isSpace;

    public PersonalCenterItems(int iconImage, String name, String content, int type) {
        this.iconImage = iconImage;
        this.name = name;
        this.content = content;
        this.type = type;
    }

    public PersonalCenterItems(boolean isSpace) {
        this.isSpace = isSpace;
    }
}
