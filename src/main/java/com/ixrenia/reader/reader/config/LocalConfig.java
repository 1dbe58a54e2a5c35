/*
 * Holds the reader's settings: brightness, font size, margin, spacing, page style and mode, the
 * two colours, and the auto-buy-next flag. Every field is private and has a plain getter and
 * setter that stores the value unchecked.
 */
package com.ixrenia.reader.reader.config;

public class LocalConfig {
    /**
     * A double with no range check; any value the caller passes is kept as given.
     */
    private double brightness;
    private int fontSize;
    private int margin;
    private int space;
    /**
     * Page style, page mode and both colours are strings, not the PageMode or PageType enums, so
     * nothing here checks that a value is one those enums define.
     */
    private String pageStyle;
    private String pageMode;
    private String bgColor;
    private String fontColor;
    private boolean isAutoBuyNext;

    public String getBgColor() {
        return bgColor;
    }

    public double getBrightness() {
        return brightness;
    }

    public String getFontColor() {
        return fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * The boolean's accessors use the getIs and setIs prefixes, not the bean-style is prefix.
     */
    public boolean getIsAutoBuyNext(){
        return isAutoBuyNext;
    }

    public int getMargin() {
        return margin;
    }

    public String getPageMode() {
        return pageMode;
    }

    public String getPageStyle() {
        return pageStyle;
    }

    public int getSpace() {
        return space;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setBrightness(double brightness) {
        this.brightness = brightness;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setIsAutoBuyNext(boolean isAutoBuyNext) {
        this.isAutoBuyNext = isAutoBuyNext;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setPageMode(String pageMode) {
        this.pageMode = pageMode;
    }

    public void setPageStyle(String pageStyle) {
        this.pageStyle = pageStyle;
    }

    public void setSpace(int space) {
        this.space = space;
    }
}
