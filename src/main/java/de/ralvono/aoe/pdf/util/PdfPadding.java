/*
 * Spacing for the four sides of a box, settable per side or in pairs. It also gives the sums of
 * left plus right and of top plus bottom, which are the horizontal and vertical space the padding
 * takes up.
 */
package de.ralvono.aoe.pdf.util;

public class PdfPadding {

    public static final String TAG = "de.ralvono.aoe.pdf.PdfPadding";

    private float mTop;

    private float mRight;

    private float mBottom;

    private float mLeft;

    public PdfPadding() {
        this(0.0f);
    }

    public PdfPadding(float nSpace) {
        this(nSpace, nSpace, nSpace, nSpace);
    }

    public PdfPadding(float nTopBottom, float nRightLeft) {
        // Maps onto the four-argument constructor's left, top, right, bottom order, so
        // PdfPadding(2, 5) gives top and bottom 2 and left and right 5.
        this(nRightLeft, nTopBottom, nRightLeft, nTopBottom);
    }

    /**
     * The argument order is left, top, right, bottom, which is not the order in which the fields
     * are declared.
     */
    public PdfPadding(float nLeft, float nTop, float nRight, float nBottom) {
        this.mTop = nTop;
        this.mRight = nRight;
        this.mBottom = nBottom;
        this.mLeft = nLeft;
    }

    public PdfPadding(PdfPadding oOld) {
        this(oOld.getLeft(), oOld.getTop(), oOld.getRight(), oOld.getBottom());
    }

    public float getTop() {
        return this.mTop;
    }

    public void setTop(float nTop){
        this.mTop = nTop;
    }

    public float getRight(){
        return this.mRight;
    }

    public void setRight(float nRight){
        this.mRight = nRight;
    }

    public float getBottom(){
        return this.mBottom;
    }

    public void setBottom(float nBottom){
        this.mBottom = nBottom;
    }

    public void setTopBottom(float nTopBottom){
        this.setBottom(nTopBottom); this.setTop(nTopBottom);
    }

    public void setLeftRight(float nLeftRight){
        this.setLeft(nLeftRight); this.setRight(nLeftRight);
    }

    public float getLeft(){
        return this.mLeft;
    }

    public void setLeft(float nLeft){
        this.mLeft = nLeft;
    }

    public float getWidthPadding(){
        // The horizontal space the padding takes up, so left 5 and right 5 give 10.
        return mLeft + mRight;
    }

    public float getHeightPadding(){
        return mTop + mBottom;
    }

    @Override
    public PdfPadding clone() {
        return new PdfPadding(this);
    }
}
