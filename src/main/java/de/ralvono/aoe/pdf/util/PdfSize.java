/*
 * A mutable width and height pair. It has A4 portrait and landscape presets taken from the PDFBox
 * page sizes and can be converted to a PDFBox PDRectangle.
 */
package de.ralvono.aoe.pdf.util;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfSize {

    public static final PdfSize A4_Portrait = new PdfSize(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
    /**
     * Landscape swaps the A4 width and height so that the longer side runs horizontally.
     */
    public static final PdfSize A4_Landscape = new PdfSize(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());

    private float mWidth;
    private float mHeight;

    public PdfSize() {
        this(0.0f);
    }

    public PdfSize(float nSquare) {
        this(nSquare, nSquare);
    }

    public PdfSize(float nWidth, float nHeight) {
        this.mWidth = nWidth;
        this.mHeight = nHeight;
    }

    public PdfSize(PdfSize oOld) {
        this(oOld.getWidth(), oOld.getHeight());
    }

    public float getWidth() {
        return this.mWidth;
    }

    public void setWidth(float nWidth){
        this.mWidth = nWidth;
    }

    public float getHeight(){
        return this.mHeight;
    }

    public void setHeight(float nHeight){
        this.mHeight = nHeight;
    }

    @Override
    public PdfSize clone(){
        return new PdfSize(this);
    }

    public PDRectangle toPDRectangle() {
        // The resulting rectangle has its lower left corner at 0,0.
        return new PDRectangle(this.mWidth, this.mHeight);
    }

    @Override
    public String toString(){
        // %f prints six decimals using the default locale, so width 10 and height 20 give "[
        // width: 10.000000 , height: 20.000000 ]".
        return String.format("[ width: %f , height: %f ]", mWidth, mHeight);
    }
}
