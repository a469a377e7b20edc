package com.dorvovan.oaf.apiv3.device.printer;

/**
 * 字体实体
 *
 */

public class FontEntity {
    /**
     * ascFont and font are separate fields; every constructor sets both, so neither is left null
     * unless the caller passes null.
     */
    private DotMatrixFontEnum ascFont;
    private DotMatrixFontEnum font;
    private boolean isZoomX;
    private boolean isZoomY;
    private boolean isBold;

    /**
     * constructor
     *
     * @param font font
     */
    public FontEntity(DotMatrixFontEnum font) {
        this.font = font;
        // With one argument the ASCII font defaults to the same font as the main font.
        this.ascFont = font;
    }

    /**
     * cosntructor
     *
     * @param font     font
     * @param ascFont  ascFont
     */
    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont) {
        this.ascFont = ascFont;
        this.font = font;
    }

    /**
     * constructor
     *
     * @param font     font
     * @param ascFont  ascFont
     * @param isZoomX  isZoomX
     * @param isZoomY  isZoomY
     */
    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont, boolean isZoomX, boolean isZoomY) {
        // Bold is not a constructor parameter; it stays false until setBold is called.
        this.ascFont = ascFont;
        this.font = font;
        this.isZoomX = isZoomX;
        this.isZoomY = isZoomY;
    }

    /**
     * get Asc font
     *
     * @return DotMatrixFontEnum
     */
    public DotMatrixFontEnum getAscFont() {
        return ascFont;
    }

    /**
     * set asc font
     *
     * @param ascFont DotMatrixFontEnum
     */
    public void setAscFont(DotMatrixFontEnum ascFont) {
        this.ascFont = ascFont;
    }

    /**
     * get font
     *
     * @return DotMatrixFontEnum
     */
    public DotMatrixFontEnum getFont() {
        return font;
    }

    /**
     * set font
     *
     * @param font DotMatrixFontEnum
     */
    public void setFont(DotMatrixFontEnum font) {
        this.font = font;
    }

    /**
     * whether zoom x or not
     *
     * @return true, zoom x, or not zoom x
     */
    public boolean isZoomX() {
        return isZoomX;
    }

    /**
     * set zoom x
     *
     * @param zoomX true, zoom x, false, not zoom x
     */
    public void setZoomX(boolean zoomX) {
        isZoomX = zoomX;
    }

    /**
     * whether zoom y or not
     *
     * @return true, zoom y, false, not zoom y
     */
    public boolean isZoomY() {
        return isZoomY;
    }

    /**
     * set zoom y
     *
     * @param zoomY true, zoom y, false, not zoom y
     */
    public void setZoomY(boolean zoomY) {
        isZoomY = zoomY;
    }

    /**
     * whether bold or not
     *
     * @return true, bold, false, not bold
     */
    public boolean isBold() {
        return isBold;
    }

    /**
     * set bold
     *
     * @param bold true, bold, false, not bold
     */
    public void setBold(boolean bold) {
        isBold = bold;
    }

    /**
     * 字体实体构造器
     *
     */
    public static class Builder{
        /**
         * Builder fields default to null and false; build does not validate them.
         */
        private DotMatrixFontEnum ascFont;
        private DotMatrixFontEnum font;
        private boolean isZoomX;
        private boolean isZoomY;
        private boolean isBold;

        /**
         * set asc font
         *
        * @param ascFont ascfont
        * @return builder
        */
        public Builder setAscFont(DotMatrixFontEnum ascFont) {
            this.ascFont = ascFont;
            return this;
        }

        /**
         * set font
         *
         * @param font font
         * @return builder
         */
        public Builder setFont(DotMatrixFontEnum font) {
            this.font = font;
            return this;
        }

        /**
         * set zoom x
         *
         * @param zoomX zoomx
         * @return builder
         */
        public Builder setZoomX(boolean zoomX) {
            isZoomX = zoomX;
            return this;
        }

        /**
         * set zoom y
         *
         * @param zoomY zoom y
         * @return buidler
         */
        public Builder setZoomY(boolean zoomY) {
            isZoomY = zoomY;
            return this;
        }

        /**
         * set bold
         *
         * @param bold bold
         * @return builder
         */
        public Builder setBold(boolean bold) {
            isBold = bold;
            return this;
        }

        /**
         * build
         *
         * @return font entity
         */
        public FontEntity build(){
            // The one-argument constructor copies font into ascFont, but setAscFont then
            // overwrites it. An unset builder ascFont therefore yields null, not the main font.
            FontEntity fontEntity =  new FontEntity(font);
            fontEntity.setAscFont(ascFont);
            fontEntity.setZoomX(isZoomX);
            fontEntity.setZoomY(isZoomY);
            // All five builder fields are copied, so a built entity matches the builder exactly,
            // including the defaults false and null.
            fontEntity.setBold(isBold);
            return  fontEntity;
        }
    }
}
