/*
 * Renders the wound location entry of the wound PDF. addData looks up a label under a loca_ key
 * and the location text under the matching data_ key in the template's data map, and adds them as
 * two cells. The table layout is fixed in the constructor by the static config builder, before any
 * data is added.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDataLocationContent</Code> class 
 * which makes content(label and value) data for each cell column for wound pdf document.
 */
public class PdfWoundDocumentWoundDataLocationContent
        extends AbstractPdfAdlTableThreeColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDataLocationContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDataLocationContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // Two widths that sum to 1, matching the two cells addData adds; the 0.25 label share is
        // narrower than the 0.4 used in the healing-factor row, which leaves 0.75 for the location
        // text.
        config.columnWidths = new float[] {0.25f, 0.75f};

        config.showHeader = false;
        config.showLine = false;

        config.border = new PdfBorder(0);
        // Only the top edge gets a width of 0.5, so this row has a line above it and none on the
        // other sides.
        config.border.setTopWidth(0.5f);

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
                template.getDataMapValue("loca_wound_data_location"));
        addCell(labelContent);

        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName,
                createTextContentConfig(PdfTextContent.ScaleMode.FitWidth),
                template.getDataMapValue("data_wound_data_location"));
        addCell(valueContent);
    }

}
