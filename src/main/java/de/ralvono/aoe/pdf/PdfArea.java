package de.ralvono.aoe.pdf;

import de.ralvono.aoe.pdf.util.PdfPadding;

/**
 * Rectangle on a page in PDF units, placed by its lower-left corner: y is the lower edge and grows
 * upwards. The padding starts at zero on every side.
 */
public class PdfArea {

    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;
    private PdfPadding mPadding = new PdfPadding();

    public PdfArea(float x, float y, float width, float height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public PdfPadding getPadding() {
        return mPadding;
    }

    /**
     * Width left inside the left and right padding.
     */
    public float getInnerWidth() {
        return mWidth - mPadding.getWidthPadding();
    }

    /**
     * Height left inside the top and bottom padding.
     */
    public float getInnerHeight() {
        return mHeight - mPadding.getHeightPadding();
    }
}
