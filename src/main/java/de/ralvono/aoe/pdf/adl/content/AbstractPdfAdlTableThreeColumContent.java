package de.ralvono.aoe.pdf.adl.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfTemplate;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * Base class for content.
 *
 */
public abstract class AbstractPdfAdlTableThreeColumContent<T extends PdfTemplate> extends AbstractPdfAdlTableContent<T> {


    /**
     * Constructor.
     *
     * @param document The whole document.
     * @param area     The targeted content area.
     * @param config   The table configuration.
     */
    public AbstractPdfAdlTableThreeColumContent(PdfDocument document, String area, TableContentConfig
            config) {
        super(document, area, config);
    }

    /**
     * Constructor.
     *
     * @param document The whole document.
     * @param area     The targeted content area.
     */
    public AbstractPdfAdlTableThreeColumContent(PdfDocument document, String area) {
        // The config is built statically because it is passed in the super() call.
        super(document, area, createTableConfig());
    }

    /**
     * Create the table configuration.
     *
     * @return the configuration
     */
    private static TableContentConfig createTableConfig() {
        TableContentConfig config = new TableContentConfig();
        // Column fractions add up to 1.0: 0.4 + 0.3 + 0.3.
        config.columnWidths = new float[]{0.4f, 0.3f, 0.3f};
        config.showHeader = false;
        // No header or row lines, only a 0.5pt border above and below the table.
        config.showLine = false;
        config.border = new PdfBorder(0);
        config.border.setTopWidth(0.5f);
        config.border.setBottomWidth(0.5f);
        return config;
    }

    /**
     * Add a content content row to the table with an empty first column.
     *
     * @param data      The content data.
     * @param loca      The JSON data location of the label at the data map.
     * @param locaValue The JSON data location of the value at the data map.
     * @param scaleMode The text scale mode.
     */
    public void addContentRow(T data, String loca, String locaValue, PdfTextContent.ScaleMode scaleMode) {
        // A null locaHead leaves the first column empty.
        addContentRow(data, null, loca, locaValue, scaleMode);
    }

    /**
     * Always adds two cells; callers add the third, so each row matches the three columnWidths.
     */
    private void addLableToRow(T data, String locaHead, String loca) {
        if (locaHead != null) {
            PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(), data
                    .getDataMapValue(locaHead));
            addCell(labelContent);
        } else {
            // A null cell keeps the label and value in columns two and three.
            addCell(null);
        }

        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(), data
                .getDataMapValue(loca));
        addCell(labelContent);
    }

    /**
     * Add a checkbox row to the table with an empty first column.
     *
     * @param data      The content data.
     * @param loca      The JSON data location of the label at the data map.
     * @param locaValue The JSON data location of the value at the data map.
     */
    public void addContentCheckboxRow(T data, String loca, String locaValue) {
        addContentCheckboxRow(data, null, loca, locaValue);
    }


    /**
     * Same as addContentCheckboxRow without locaHead, but with an optional first-column label.
     */
    public void addContentCheckboxRow(T data, String locaHead, String loca, String locaValue) {
        addLableToRow(data, locaHead, loca);

        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName, createCheckboxConfig(), data.getDataMapValue(locaValue));
        addCell(valueContent);
    }

    /**
     * Add a content content row to the table.
     *
     * @param data      The content data.
     * @param locaHead  The JSON data location of the first label at the data map.
     * @param loca      The JSON data location of the second label at the data map.
     * @param locaValue The JSON data location of the value at the data map.
     * @param scaleMode The text scale mode.
     */
    public void addContentRow(T data, String locaHead, String loca, String locaValue, PdfTextContent.ScaleMode scaleMode) {
        addLableToRow(data, locaHead, loca);

        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName, createContentConfig
                (scaleMode), data.getDataMapValue(locaValue));
        addCell(valueContent);
    }
}
