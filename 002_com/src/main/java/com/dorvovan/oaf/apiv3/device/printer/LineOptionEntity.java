package com.dorvovan.oaf.apiv3.device.printer;

/**
 * 打印行选项
 *
 */

public class LineOptionEntity {
    /**
     * Defaults are explicit: no underline, zero left margin, no zoom, not bold. An entity from new
     * LineOptionEntity() and one from an empty Builder are identical.
     */
    private boolean isUnderline = false;
    private int marginLeft = 0;
    private boolean isZoomX = false;
    private boolean isZoomY = false;
    private boolean isBold = false;

    /**
     * whether underline or not
     *
     * @return true,underline or false not underline
     */
    public boolean isUnderline() {
        return isUnderline;
    }

    /**
     * set underline
     *
     * @param underline true, underline, false, not underline
     */
    public void setUnderline(boolean underline) {
        isUnderline = underline;
    }

    /**
     * get margin left
     *
     * @return margin left
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * set margin left
     *
     * @param marginLeft margin left
     */
    public void setMarginLeft(int marginLeft) {
        // The margin is stored unchecked; negative or oversized values reach the renderers, which
        // use it directly as the starting x for left-aligned lines.
        this.marginLeft = marginLeft;
    }

    /**
     * whether zoom x or not
     *
     * @return true, zoom x, false, not zoom x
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
     * 打印行选项构造实体
     *
     */
    public static class Builder {
        /**
         * 用来指定一行文字是否添加下划线
         */
        private boolean isUnderline = false;

        /**
         * 用来指定一行文字距离左边的距离
         */
        private int marginLeft = 0;

        /**
         * 是否横向放大两倍
         */
        private boolean isZoomX = false;

        /**
         * 是否纵向放大两倍
         */
        private boolean isZoomY = false;

        /**
         * 粗体
         */
        private boolean isBold = false;

        /**
         * set underline
         * @param isUnderline isUnderline
         * @return builder
         */
        public Builder setUnderline(boolean isUnderline) {
            // The builder keeps its own copy of each option; calling a setter after build only
            // affects entities built afterward.
            this.isUnderline = isUnderline;
            return this;
        }

        /**
         * set margin left
         * @param marginLeft margin left
         * @return builder
         */
        public Builder setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        /**
         * set zoom x
         * @param zoomX zoom x
         * @return builder
         */
        public Builder setZoomX(boolean zoomX) {
            isZoomX = zoomX;
            return this;
        }

        /**
         * set zoom y
         * @param zoomY zoom y
         * @return builder
         */
        public Builder setZoomY(boolean zoomY) {
            isZoomY = zoomY;
            return this;
        }

        /**
         * set bold
         * @param bold  bold
         * @return builder
         */
        public Builder setBold(boolean bold) {
            isBold = bold;
            return this;
        }

        /**
         * build
         * @return line option entity
         */
        public LineOptionEntity build() {
            // build copies every builder field through the setters, so later builder changes do
            // not affect an entity already built.
            LineOptionEntity lineOptionEntity = new LineOptionEntity();
            lineOptionEntity.setUnderline(isUnderline);
            lineOptionEntity.setMarginLeft(marginLeft);
            lineOptionEntity.setZoomX(isZoomX);
            lineOptionEntity.setZoomY(isZoomY);
            lineOptionEntity.setBold(isBold);
            return lineOptionEntity;
        }
    }
}
