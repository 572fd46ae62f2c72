/*
 * A mutable x and y coordinate tagged as either a Move point or a LineTo point, so a sequence of
 * them can describe a path of jumps and drawn segments.
 */
package de.ralvono.aoe.pdf.util;

public class PdfDrawPoint {

    private PointType mType;
    private float mX;
    private float mY;


    public PdfDrawPoint(float nX, float nY, PointType eType) {
        mType = eType;
        mX = nX;
        mY = nY;
    }

    public PdfDrawPoint(float nX, float nY) {
        // Points created without a type default to Move.
        this(nX, nY, PointType.Move);
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setX(float nX){
        this.mX = nX;
    }

    public void setY(float nY){
        this.mY = nY;
    }

    public PointType getType() {
        return mType;
    }

    public void setType(PointType eType){
        this.mType = eType;
    }

    public enum PointType {Move, LineTo}

}
