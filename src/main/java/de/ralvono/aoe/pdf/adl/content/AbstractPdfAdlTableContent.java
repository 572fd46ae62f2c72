package de.ralvono.aoe.pdf.adl.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfColor;
import de.ralvono.aoe.pdf.util.PdfSize;

/**
 * Base class for content.
 *
 */
public abstract class AbstractPdfAdlTableContent<T extends PdfTemplate> extends PdfTableContent {

    /**
     * Constructor.
     *
     * @param document The whole document.
     * @param area     The targeted content area.
     * @param config   The table configuration.
     */
    @SuppressWarnings("UnusedDeclaration")
    public AbstractPdfAdlTableContent(PdfDocument document, String area, TableContentConfig
            config) {
        super(document, area, config);
    }

    /**
     * Create the text content configuration for the headline content.
     *
     * @return The text content configuration.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PdfTextContent.TextContentConfig createHeadlineConfig() {
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = "bold";
        config.fontSize = 9;
        // The headline uses the same background colour as the checkbox cell.
        config.backgroundColor = new PdfColor(0xBFBFBF);
        config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
        return config;
    }

    /**
     * Create the text content configuration for the label content.
     *
     * @return The text content configuration.
     */
    protected PdfTextContent.TextContentConfig createLabelConfig() {
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = "bold";
        config.fontSize = 9;
        // Label, value and text configs share 2pt left and right padding so columns line up.
        config.padding.setLeftRight(2);
        config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
        return config;
    }

    /**
     * Create the text content configuration for the label content with a top border.
     *
     * @return The text content configuration.
     */
    protected PdfTextContent.TextContentConfig createLabelTopBoarderConfig() {
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = "bold";
        config.fontSize = 9;
        config.padding.setLeftRight(2);
        // All border sides are zero except the top, giving a single 0.5pt line above the cell.
        config.border = new PdfBorder(0);
        config.border.setTopWidth(0.5f);
        config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
        return config;
    }

    /**
     * Create the text content configuration for the value content.
     *
     * @param scaleMode The text scale mode.
     * @return The text content configuration.
     */
    protected PdfTextContent.TextContentConfig createContentConfig(PdfTextContent.ScaleMode scaleMode) {
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = "normal";
        config.fontSize = 9;
        config.padding.setLeftRight(2);
        config.padding.setTop(0);
        config.border = new PdfBorder(0);
        // Text is centred vertically only in FitWidth mode; other modes keep the default
        // alignment.
        if (PdfTextContent.ScaleMode.FitWidth.equals(scaleMode)) {
            config.textVerticalAligment = PdfTextContent.VerticalAligment.Center;
        }
        config.scaleMode = scaleMode;
        return config;
    }

    /**
     * Create the text content configuration for the value content with a top border.
     *
     * @param scaleMode The text scale mode.
     * @return The text content configuration.
     */
    protected PdfTextContent.TextContentConfig createContentTopBoarderConfig(PdfTextContent.ScaleMode scaleMode) {
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = "normal";
        config.fontSize = 9;
        config.padding.setLeftRight(2);
        config.padding.setTop(0);
        config.border = new PdfBorder(0);
        config.border.setTopWidth(0.5f);
        if (PdfTextContent.ScaleMode.FitWidth.equals(scaleMode)) {
            config.textVerticalAligment = PdfTextContent.VerticalAligment.Center;
        }
        config.scaleMode = scaleMode;
        return config;
    }

    /**
     * Create the text content configuration for the value content without a border.
     *
     * @param scaleMode The text scale mode.
     * @return The text content configuration.
     */
    protected PdfTextContent.TextContentConfig createTextContentConfig(PdfTextContent.ScaleMode scaleMode) {
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = "normal";
        config.fontSize = 9;
        config.padding.setLeftRight(2);
        config.padding.setTop(0);
        if (PdfTextContent.ScaleMode.FitWidth.equals(scaleMode)) {
            config.textVerticalAligment = PdfTextContent.VerticalAligment.Center;
        }
        config.scaleMode = scaleMode;
        return config;
    }

    /**
     * Create the text content configuration for the checkbox content.
     *
     * @return The text content configuration.
     */
    protected PdfTextContent.TextContentConfig createCheckboxConfig() {
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = "bold";
        config.fontSize = 10;
        // A fixed 13.5pt square cell, the same height as PdfSpacerContent.
        config.layoutWidth = PdfContent.Layout.FIX_SIZE;
        config.layoutHeight = PdfContent.Layout.FIX_SIZE;
        config.textAlignment = PdfTextContent.Alignment.Center;
        config.fixSize = new PdfSize(13.5f);
        config.backgroundColor = new PdfColor(0xBFBFBF);
        config.border = new PdfBorder(1);

        config.textVerticalAligment = PdfTextContent.VerticalAligment.Center;
        return config;
    }

    /**
     * Add a data set to the content.
     *
     * @param data The data to be added.
     */
    public abstract void addData(T data);

    /**
     * The spacer content adds an empty line to the table.
     */
    public static class PdfSpacerContent extends PdfContent {

        public PdfSpacerContent(PdfDocument document, String area) {
            // This nested class is static and has no outer instance, so the table passes its own
            // document and area.
            super(document, area, createConfig());
        }

        /**
         * Static because it is evaluated in the super() call.
         */
        private static ContentConfig createConfig() {
            TableContentConfig config = new TableContentConfig();
            // Only the height is fixed at 13.5pt, matching a checkbox row.
            config.layoutHeight = Layout.FIX_SIZE;
            config.fixSize = new PdfSize(13.5f);
            return config;
        }

        @Override
        public PdfContentSplit split(float availableWidth, float availableHeight) {
            // null means the spacer cannot be split. renderDynamicContent adds unsplittable
            // content to its area even when it overflows.
            return null;
        }

        @Override
        public PdfContent clone() {
            return null;
        }
    }
}
