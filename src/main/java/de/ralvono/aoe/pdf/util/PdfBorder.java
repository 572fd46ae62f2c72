/*
 * Holds a width and a color for each of the four sides of a border. The eight-argument constructor
 * and the setters keep the given color objects as they are, and the getters return those same
 * objects, so changing a returned color changes this border. The shorter constructors and the copy
 * constructor give each side its own cloned PdfColor.
 */
package de.ralvono.aoe.pdf.util;

public class PdfBorder {

    private float mLeftWidth;
    private PdfColor mLeftColor;

    private float mTopWidth;
    private PdfColor mTopColor;

    private float mRightWidth;
    private PdfColor mRightColor;

    private float mBottomWidth;
    private PdfColor mBottomColor;

    /**
     * Parameters go in left, top, right, bottom order, each width followed by its color, and the
     * colors are kept by reference rather than copied.
     */
    public PdfBorder(float nLeftWidth, PdfColor pLeftColor, float nTopWidth, PdfColor pTopColor, float nRightWidth, PdfColor pRightColor, float nBottomWidth, PdfColor pBottomColor) {
        mLeftWidth = nLeftWidth;
        mLeftColor = pLeftColor;
        mTopWidth = nTopWidth;
        mTopColor = pTopColor;
        mRightWidth = nRightWidth;
        mRightColor = pRightColor;
        mBottomWidth = nBottomWidth;
        mBottomColor = pBottomColor;
    }

    public PdfBorder(float nBorderWidth, PdfColor pBorderColor) {
        // One clone per side keeps the four colors independent, so later changing the red of the
        // top color leaves the other sides unchanged; a null color throws a NullPointerException
        // here.
        this(nBorderWidth, pBorderColor.clone(), nBorderWidth, pBorderColor.clone(), nBorderWidth, pBorderColor.clone(), nBorderWidth, pBorderColor.clone());
    }

    public PdfBorder(float nBorderWidth) {
        // The default PdfColor is 0,0,0, so this gives a black border of the same width on every
        // side.
        this(nBorderWidth, new PdfColor());
    }

    public PdfBorder(PdfBorder oOld) {
        // Copies the widths and clones all four colors, so the new border shares no color object
        // with the old one.
        this(oOld.getLeftWidth(), oOld.getLeftColor().clone(), oOld.getTopWidth(), oOld.getTopColor().clone()
        , oOld.getRightWidth(), oOld.getRightColor().clone(), oOld.getBottomWidth(), oOld.getBottomColor().clone());
    }

    public PdfColor getLeftColor() {
        return this.mLeftColor;
    }

    public void setLeftColor(PdfColor pLeftColor) {
        this.mLeftColor = pLeftColor;
    }

    public float getLeftWidth() {
        return this.mLeftWidth;
    }

    public void setLeftWidth(float nLeftWidth){
        this.mLeftWidth = nLeftWidth;
    }

    public PdfColor getRightColor() {
        return this.mRightColor;
    }

    public void setRightColor(PdfColor pRightColor) {
        this.mRightColor = pRightColor;
    }

    public float getRightWidth() {
        return this.mRightWidth;
    }

    public void setRightWidth(float nRightWidth){
        this.mRightWidth = nRightWidth;
    }

    public PdfColor getTopColor() {
        return this.mTopColor;
    }

    public void setTopColor(PdfColor pTopColor) {
        this.mTopColor = pTopColor;
    }

    public float getTopWidth() {
        return this.mTopWidth;
    }

    public void setTopWidth(float nTopWidth){
        this.mTopWidth = nTopWidth;
    }

    public PdfColor getBottomColor() {
        return this.mBottomColor;
    }

    public void setBottomColor(PdfColor pBottomColor) {
        this.mBottomColor = pBottomColor;
    }

    public float getBottomWidth() {
        return this.mBottomWidth;
    }

    public void setBottomWidth(float nBottomWidth){
        this.mBottomWidth = nBottomWidth;
    }

    @Override
    public PdfBorder clone() {
        return new PdfBorder(this);
    }

}
