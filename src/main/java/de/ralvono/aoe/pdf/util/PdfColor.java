/*
 * An RGB color held as three public integer channels, built from a packed 0xRRGGBB integer, from
 * separate channels or as a copy of another color.
 */
package de.ralvono.aoe.pdf.util;

public class PdfColor {

    public int red;
    public int green;
    public int blue;

    public PdfColor(){
        this(0);
    }

    public PdfColor(int nColor) {
        // Masks and shifts each byte out of the packed value and ignores the top byte, so 0x336699
        // gives red 51, green 102 and blue 153.
        red = (0xFF0000 & nColor) >> 16;
        green = (0xFF00 & nColor) >> 8;
        blue = 0xFF & nColor;
    }

    public PdfColor(int nRed, int nGreen, int nBlue) {
        this.red = nRed;
        this.green = nGreen;
        this.blue = nBlue;
    }

    public PdfColor(PdfColor oOld){
        this.red = oOld.red;
        this.green = oOld.green;
        this.blue = oOld.blue;
    }

    @Override
    public PdfColor clone(){
        return new PdfColor(this);
    }

}
