/*
 * Base class for every item placed on a PDF page. It holds the document, the target area name and
 * a layout config, measures its own size, draws its background and borders, and can be split when
 * space runs short. Callers measure first: measureContent fills mWidth and mHeight from the layout
 * modes. render then shrinks the box by the padding and hands the inner box to renderContent,
 * which grows it back to draw the background and borders. split returns null when the content
 * cannot be divided, or a PdfContentSplit holding the part that fits and the rest. Subclasses must
 * supply clone.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfPage;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfColor;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public abstract class PdfContent {
    public static final String TAG = "de.ralvono.aoe.pdf.PdfContent";
    /**
     * Outer size including padding. It is set by measureContent and stays 0 until that runs.
     */
    protected float mHeight = 0, mWidth = 0;
    protected PdfDocument mDocument;
    protected String mAreaName;
    /**
     * Held by reference; the constructors do not copy it.
     */
    protected ContentConfig mConfig;

    /**
     * Result of split: the part that fits and the remaining content. Either of them may be null.
     */
    public static class PdfContentSplit {
        PdfContent mSplitContent, mRestContent;

        public PdfContentSplit() { super(); }

        /**
         * The rest always has its split behavior reset to DEFAULT. That way, AVOID content that
         * split passed on whole can be divided normally when it is tried again.
         */
        public PdfContentSplit(PdfContent splitContent, PdfContent restContent) {
            mSplitContent = splitContent;
            mRestContent = restContent;
            if (mRestContent != null)
                mRestContent.mConfig.splitBehavior = SplitBehavior.DEFAULT;
        }

        public void setSplitContent(PdfContent splitContent) { mSplitContent = splitContent; }
        public PdfContent getSplitContent() { return mSplitContent; }
        /**
         * Applies the same DEFAULT reset as the constructor.
         */
        public void setRestContent(PdfContent restContent) {
            mRestContent = restContent;
            if (mRestContent != null)
                mRestContent.mConfig.splitBehavior = SplitBehavior.DEFAULT;
        }
        public PdfContent getRestContent() { return mRestContent; }
    }

    /**
     * How measureContent sizes an axis. MATCH_PARENT takes the available maximum, FIX_SIZE reads
     * fixSize, and WRAP_CONTENT counts only the padding in this base class.
     */
    public enum Layout {
        WRAP_CONTENT, MATCH_PARENT, FIX_SIZE
    }

    /**
     * With AVOID, the base split hands the whole content on as the rest instead of dividing it.
     */
    public enum SplitBehavior {
        DEFAULT, AVOID
    }

    public static class ContentConfig {
        public PdfPadding padding;
        public PdfColor backgroundColor;
        public PdfBorder border;
        public Layout layoutHeight, layoutWidth;
        public PdfSize fixSize; //in use only if layoutHeight or layoutWidth is FIX_SIZE
        public SplitBehavior splitBehavior;

        /**
         * Defaults: new padding and size objects, no background or border, wrap-content height,
         * full width and DEFAULT splitting.
         */
        public ContentConfig() {
            this.padding = new PdfPadding();
            this.backgroundColor = null;
            this.border = null;
            this.layoutHeight = Layout.WRAP_CONTENT;
            this.layoutWidth = Layout.MATCH_PARENT;
            this.fixSize = new PdfSize();
            this.splitBehavior = SplitBehavior.DEFAULT;
        }

        /**
         * Deep copy, so the new config can be changed without touching the source. A null padding
         * becomes a new PdfPadding, but fixSize must not be null or the clone call throws.
         */
        public ContentConfig(ContentConfig config) {
            this.padding = (config.padding != null ? config.padding.clone() : new PdfPadding());
            this.backgroundColor = (config.backgroundColor != null ? config.backgroundColor.clone() : null);
            this.border = (config.border != null ? config.border.clone() : null);
            this.layoutHeight = config.layoutHeight;
            this.layoutWidth = config.layoutWidth;
            this.fixSize = config.fixSize.clone();
            this.splitBehavior = config.splitBehavior;
        }
    }

    public PdfContent(PdfDocument document, String area, ContentConfig config) {
        mDocument = document;
        mAreaName = area;
        mConfig = config;
    }

    /**
     * Used by clone implementations. Document and area are taken from an existing content; the
     * measured size starts again at 0.
     */
    protected PdfContent(PdfContent content, ContentConfig config) {
        mDocument = content.mDocument;
        mAreaName = content.mAreaName;
        mConfig = config;
    }

    public PdfContent(PdfDocument document, String area) {
        this(document, area, new ContentConfig());
    }

    public PdfDocument getDocument() { return mDocument; }
    public String getAreaName() { return mAreaName; }

    /**
     * Replaces the config and then calls configInvalidate, which does nothing here, so subclasses
     * can react to the change.
     */
    public void setConfig(ContentConfig config) {
        mConfig = config;
        configInvalidate();
    }
    public void configInvalidate() {}

    /**
     * Receives the inner box from render and widens it by the padding, so the background and
     * borders cover the full outer box.
     */
    public void renderContent(float x, float y, float w, float h, PDPageContentStream stream) throws IOException {
        float left = x - mConfig.padding.getLeft();
        float bottom = y - mConfig.padding.getBottom();
        float right = (left + w + mConfig.padding.getWidthPadding());
        float top = (bottom + h + mConfig.padding.getHeightPadding());

        if (mConfig.backgroundColor != null) {
            stream.setNonStrokingColor(
                    mConfig.backgroundColor.red,
                    mConfig.backgroundColor.green,
                    mConfig.backgroundColor.blue);
            // The rectangle spans the padded box, so the fill also covers the padding.
            stream.addRect(left, bottom, right - left, top - bottom);
            stream.fill();
        }

        // Edges of width 0 are skipped. Each edge is stroked on its own with its colour and width.
        if (mConfig.border != null) {
            if (mConfig.border.getBottomWidth() > 0) {
                PdfColor color = mConfig.border.getBottomColor();
                stream.setLineWidth(mConfig.border.getBottomWidth());
                stream.setStrokingColor(color.red, color.green, color.blue);
                stream.moveTo(left, bottom);
                stream.lineTo(right, bottom);
                stream.stroke();
            }

            if (mConfig.border.getTopWidth() > 0) {
                PdfColor color = mConfig.border.getTopColor();
                stream.setStrokingColor(color.red, color.green, color.blue);
                stream.setLineWidth(mConfig.border.getTopWidth());
                stream.moveTo(left, top);
                stream.lineTo(right, top);
                stream.stroke();
            }

            if (mConfig.border.getLeftWidth() > 0) {
                PdfColor color = mConfig.border.getLeftColor();
                stream.setStrokingColor(color.red, color.green, color.blue);
                stream.setLineWidth(mConfig.border.getLeftWidth());
                stream.moveTo(left, top);
                stream.lineTo(left, bottom);
                stream.stroke();
            }

            if (mConfig.border.getRightWidth() > 0) {
                PdfColor color = mConfig.border.getRightColor();
                stream.setStrokingColor(color.red, color.green, color.blue);
                stream.setLineWidth(mConfig.border.getRightWidth());
                stream.moveTo(right, top);
                stream.lineTo(right, bottom);
                stream.stroke();
            }

            // The line width is reset to 1 after the borders are drawn, so later strokes on the
            // same page stream do not use a border width.
            stream.setLineWidth(1);
        }
    }

    /**
     * An IOException from the stream is printed and goes no further, so render itself never throws
     * it.
     */
    public void render(PdfPage page, float x, float y, float w, float h) {
        try {
            PDPageContentStream stream = page.getContentStream();

            // Example: x 10, left padding 2, w 100, width padding 4 give drawX 12 and drawW 96.
            // renderContent then turns these back into left 10 and right 110, the original outer
            // box.
            float drawX = x + mConfig.padding.getLeft();
            float drawY = y + mConfig.padding.getBottom();
            float drawW = w - mConfig.padding.getWidthPadding();
            float drawH = h - mConfig.padding.getHeightPadding();

            renderContent(drawX, drawY, drawW, drawH, stream);
        }
        catch (IOException ex) { ex.printStackTrace(); }
    }

    public float getHeight() { return mHeight; }
    public float getWidth() { return mWidth; }
    /**
     * Outer size minus padding. It is only meaningful after measureContent has run.
     */
    public float getInnerHeight() { return getHeight() - mConfig.padding.getHeightPadding(); }
    public float getInnerWidth() { return getWidth() - mConfig.padding.getWidthPadding(); }

    /**
     * Sets each axis independently from its layout mode. For example, FIX_SIZE with height 30
     * gives mHeight 30 whatever maxHeight is, and WRAP_CONTENT gives only the padding total.
     */
    public void measureContent(float maxWidth, float maxHeight) {
        if (isWidthMatchParent())
            mWidth = maxWidth;
        else if (isWidthFixSize())
            mWidth = mConfig.fixSize.getWidth();
        else
            mWidth = mConfig.padding.getWidthPadding();

        if (isHeightMatchParent())
            mHeight = maxHeight;
        else if (isHeightFixSize())
            mHeight = mConfig.fixSize.getHeight();
        else
            mHeight = mConfig.padding.getHeightPadding();
    }

    protected boolean isWidthMatchParent() { return mConfig.layoutWidth.equals(Layout.MATCH_PARENT); }
    protected boolean isWidthFixSize() { return mConfig.layoutWidth.equals(Layout.FIX_SIZE); }
    protected boolean isWidthWrapContent() { return mConfig.layoutWidth.equals(Layout.WRAP_CONTENT); }

    protected boolean isHeightMatchParent() { return mConfig.layoutHeight.equals(Layout.MATCH_PARENT); }
    protected boolean isHeightFixSize() { return mConfig.layoutHeight.equals(Layout.FIX_SIZE); }
    protected boolean isHeightWrapContent() { return mConfig.layoutHeight.equals(Layout.WRAP_CONTENT); }


    /**
     * Splits the content into two parts. Returns a result content. If splitting is not possible, the result is null
     * @param width The max width of the split part
     * @param height The max height of the split part
     * @return the result of the split. The first result is the part of the max width, the rest is the rest content.
     */
    public PdfContentSplit split(float width, float height) {
        // AVOID content is never cut. Nothing goes into the fitting part, and a clone becomes the
        // rest, which PdfContentSplit resets to DEFAULT.
        if (mConfig.splitBehavior == SplitBehavior.AVOID)
            return new PdfContentSplit(null, clone());
        return null;
    }
    /**
     * split relies on this to pass AVOID content on whole as the rest.
     */
    @Override
    public abstract PdfContent clone();
}
