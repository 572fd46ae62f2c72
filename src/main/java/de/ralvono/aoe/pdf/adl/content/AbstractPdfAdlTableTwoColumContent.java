package de.ralvono.aoe.pdf.adl.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfTemplate;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * Base class for content.
 *
 */
public abstract class AbstractPdfAdlTableTwoColumContent<T extends PdfTemplate> extends AbstractPdfAdlTableContent<T> {


    /**
     * Constructor.
     *
     * @param document The whole document.
     * @param area     The targeted content area.
     * @param config   The table configuration.
     */
    public AbstractPdfAdlTableTwoColumContent(PdfDocument document, String area, TableContentConfig
            config) {
        super(document, area, config);
    }

    /**
     * Constructor.
     *
     * @param document The whole document.
     * @param area     The targeted content area.
     */
    public AbstractPdfAdlTableTwoColumContent(PdfDocument document, String area) {
        super(document, area, createTableConfig());
    }

    /**
     * Create the table configuration.
     *
     * @return the configuration
     */
    private static TableContentConfig createTableConfig() {
        TableContentConfig config = new TableContentConfig();
        // Column fractions add up to 1.0: 0.4 + 0.6.
        config.columnWidths = new float[]{0.4f, 0.6f};
        config.showHeader = false;
        // No header or row lines, only a 0.5pt border above and below the table.
        config.showLine = false;
        config.border = new PdfBorder(0);
        config.border.setTopWidth(0.5f);
        config.border.setBottomWidth(0.5f);
        return config;
    }

    /**
     * Add a content content row to the table.
     *
     * @param data      The content data.
     * @param loca      The JSON data location of the label at the data map.
     * @param locaValue The JSON data location of the value at the data map.
     * @param scaleMode The text scale mode.
     */
    public void addContentRow(T data, String loca, String locaValue, PdfTextContent.ScaleMode scaleMode) {
        // Each row adds exactly two cells, label then value, matching the two columnWidths; the
        // order decides the column.
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(), data
                .getDataMapValue
                        (loca));
        addCell(labelContent);

        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName, createContentConfig
                (scaleMode), data.getDataMapValue(locaValue));
        addCell(valueContent);
    }

    /**
     * Add a content text content row to the table.
     *
     * @param data      The content data.
     * @param loca      The JSON data location of the label at the data map.
     * @param locaValue The JSON data location of the value at the data map.
     * @param scaleMode The text scale mode.
     */
    public void addTextContentRow(T data, String loca, String locaValue, PdfTextContent.ScaleMode scaleMode) {
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(), data
                .getDataMapValue
                        (loca));
        addCell(labelContent);

        // Unlike addContentRow, the value cell config sets no border.
        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName, createTextContentConfig
                (scaleMode), data.getDataMapValue(locaValue));
        addCell(valueContent);
    }

    /**
     * Add a content text content top boarder row to the table.
     *
     * @param data      The content data.
     * @param loca      The JSON data location of the label at the data map.
     * @param locaValue The JSON data location of the value at the data map.
     * @param scaleMode The text scale mode.
     */
    public void addTextTopBoarderContentRow(T data, String loca, String locaValue, PdfTextContent.ScaleMode scaleMode) {
        // Both cells get a top border so the line spans the whole row.
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelTopBoarderConfig(), data
                .getDataMapValue
                        (loca));
        addCell(labelContent);

        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName, createContentTopBoarderConfig
                (scaleMode), data.getDataMapValue(locaValue));
        addCell(valueContent);
    }

    /**
     * Adds only the first column; the caller adds the value cell.
     */
    private void addLableToRow(T data, String loca) {
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(), data
                .getDataMapValue
                        (loca));
        addCell(labelContent);
    }

    /**
     * Add a checkbox row to the table.
     *
     * @param data      The content data.
     * @param loca      The JSON data location of the label at the data map.
     * @param locaValue The JSON data location of the value at the data map.
     */
    public void addContentCheckboxRow(T data, String loca, String locaValue) {
        addLableToRow(data, loca);

        // The checkbox cell is a fixed 13.5pt square in the value column.
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createCheckboxConfig(), data
                .getDataMapValue(locaValue));
        addCell(labelContent);
    }
}
