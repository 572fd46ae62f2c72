/*
 * Lays out a vertical stack of PdfContent items inside one PdfArea of a page. Items are added in
 * order, then measureContent or the willContentFit methods measure each against the area's inner
 * size to report used and remaining space, with null meaning the content overflows. render
 * measures again, gives each PdfSpaceContent with positive weight a share of the height the other
 * items leave free, and draws the items downward from the area's top edge. The debug flag adds a
 * red outline of the area.
 */
package de.ralvono.aoe.pdf;

import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfSpaceContent;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class PdfContentArea {
    public static final String TAG = "de.ralvono.aoe.pdf.PdfContentArea";

    private PdfDocument mDocument;
    private PdfArea mArea;
    /**
     * Set only by measureContent; read through the getters afterwards.
     */
    private PdfSize mAvailableSize = new PdfSize();
    private PdfSize mUsedSize = new PdfSize();
    private boolean mDebug = false;

    private List<PdfContent> mContentList = new ArrayList<>();

    public PdfContentArea(PdfDocument document, PdfArea area, boolean debug) {
        mDocument = document;
        mArea = area;
        mDebug = debug;
    }
    public PdfContentArea(PdfDocument document, PdfArea area) {
        this(document, area, false);
    }

    public void addContent(PdfContent content) {
        mContentList.add(content);
    }

    /**
     * Heights add up, width is the widest item, and the used height also counts vertical padding.
     * Example: inner height 500 and items of 100 and 150 give 250 available and 250 plus padding
     * used.
     */
    public void measureContent() {
        float heightLeft = mArea.getInnerHeight();
        float heightUsed = 0;
        float widthUsed = 0;

        for (PdfContent content : mContentList) {
            content.measureContent(mArea.getInnerWidth(), mArea.getInnerHeight());

            heightLeft -= content.getHeight();
            heightUsed += content.getHeight();
            widthUsed = Math.max(widthUsed, content.getWidth());
        }

        heightUsed += mArea.getPadding().getHeightPadding();

        mAvailableSize.setHeight(heightLeft);
        mAvailableSize.setWidth(mArea.getInnerWidth());
        mUsedSize.setHeight(heightUsed);
        mUsedSize.setWidth(widthUsed);
    }

    public PdfArea getArea() { return mArea; }
    public PdfSize getAvailableSize() { return mAvailableSize; }
    public PdfSize getUsedSize() { return mUsedSize; }

    /**
     * Returns the height still free after this content, or null if it does not fit.
     */
    public PdfSize willContentFit(PdfContent content) {
        return willContentFit(content, null);
    }
    /**
     * Passing an earlier result as withContentSize chains checks. Example: 120 left and content
     * 100 high returns 20 left; content 130 high returns null.
     */
    public PdfSize willContentFit(PdfContent content, PdfSize withContentSize) {
        float widthUsed = 0;
        float heightLeft = mArea.getInnerHeight();

        if (withContentSize != null) {
            widthUsed = withContentSize.getWidth();
            heightLeft = withContentSize.getHeight();
        }

        content.measureContent(mArea.getInnerWidth(), heightLeft);

        heightLeft -= content.getHeight();
        widthUsed = Math.max(widthUsed, content.getWidth());

        if (heightLeft < 0 || widthUsed > mArea.getWidth()) {
            return null;
        }

        return new PdfSize(mArea.getWidth(), heightLeft);
    }
    public PdfSize willContentFitAll() { return willContentFitAll(null); }
    /**
     * Measures every item against the height still free and returns null at the first overflow,
     * then checks additionalContent, if any, against what remains.
     */
    public PdfSize willContentFitAll(PdfContent additionalContent) {
        float widthUsed = 0;
        float heightLeft = mArea.getInnerHeight();

        for (PdfContent content : mContentList) {
            content.measureContent(mArea.getInnerWidth(), heightLeft);

            heightLeft -= content.getHeight();
            widthUsed = Math.max(widthUsed, content.getWidth());

            if (heightLeft < 0 || widthUsed > mArea.getWidth()) {
                return null;
            }
        }

        PdfSize usedSize = new PdfSize(mArea.getWidth(), heightLeft);

        if (additionalContent != null) {
            usedSize = willContentFit(additionalContent, usedSize);
        }

        return usedSize;
    }

    public void render(PdfPage page) {
        final PdfPadding padding = mArea.getPadding();

        if (mDebug) try {
            final PDPageContentStream contentStream = page.getContentStream();

            final float x1 = mArea.getX() + padding.getLeft();
            final float x2 = mArea.getX() + padding.getLeft() + mArea.getWidth();
            final float y1 = mArea.getY() + padding.getBottom() + mArea.getHeight();
            final float y2 = mArea.getY() + padding.getBottom();

            contentStream.setStrokingColor(255, 0, 0);

            contentStream.moveTo(x1, y1);
            contentStream.lineTo(x2, y1);
            contentStream.lineTo(x2, y2);
            contentStream.lineTo(x1, y2);
            contentStream.lineTo(x1, y1);

            contentStream.stroke();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // PDF y grows upward, so drawing starts at the area's top edge and absY decreases per
        // item.
        float absY = mArea.getY() + mArea.getHeight();
        float absX = mArea.getX() + padding.getLeft();

        // First pass: height not claimed by the items, floored at zero, and the total weight of
        // weighted spacers.
        float heightLeft = mArea.getHeight();
        float totalSpaceContentWeight = 0;

        for (PdfContent content : mContentList) {
            content.measureContent(mArea.getInnerWidth(), mArea.getInnerHeight());

            float contentHeightUsed = content.getHeight();

            heightLeft -= contentHeightUsed;

            if (heightLeft < 0) {
                heightLeft = 0;
            }

            if (content instanceof PdfSpaceContent) {
                final PdfSpaceContent spaceContent = (PdfSpaceContent) content;
                if (spaceContent.getWeight() > 0) {
                    totalSpaceContentWeight += spaceContent.getWeight();
                }
            }
        }

        float internalHeightLeft = mArea.getHeight();
        for (PdfContent content : mContentList) {
            content.measureContent(mArea.getInnerWidth(), mArea.getInnerHeight());

            float contentHeightToUse = content.getHeight();

            if (content instanceof PdfSpaceContent) {
                final PdfSpaceContent spaceContent = (PdfSpaceContent) content;
                if (spaceContent.getWeight() > 0) {
                    // The free height is split by weight. Example: 200 free and spacers of weight
                    // 1 and 3 get 50 and 150.
                    contentHeightToUse = spaceContent.getWeight() * heightLeft / totalSpaceContentWeight;
                }
            }

            // An item taller than the space remaining is drawn clipped to that space.
            if (contentHeightToUse > internalHeightLeft) {
                content.render(page, absX, absY - internalHeightLeft, content.getWidth(), internalHeightLeft);
            }
            else {
                content.render(page, absX, absY - contentHeightToUse, content.getWidth(), contentHeightToUse);
            }

            internalHeightLeft -= contentHeightToUse;

            if (internalHeightLeft < 0) {
                internalHeightLeft = 0;
            }

            absY -= contentHeightToUse;
        }
    }

    public boolean hasContent() {
        return !mContentList.isEmpty();
    }
}
