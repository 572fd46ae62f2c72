/*
 * Draws the headline that opens the wound description block. addData adds a single cell whose text
 * comes from the template's data map under the description label key, styled with the inherited
 * headline config. The table gets a top border of width 0.5 and small left and top padding, all
 * set once by the static config builder passed to the constructor.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * 
 * <Code>PdfWoundDocumentWoundDiscriptionContent</Code> class 
 * which makes the headline of the wound description 
 * for wound pdf document
 */
public class PdfWoundDocumentWoundDiscriptionContent
        extends AbstractPdfAdlTableContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDiscriptionContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDiscriptionContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        config.columnWidths = new float[] {0.4f, 0.6f};

        config.showHeader = false;
        config.showLine = false;
        config.border = new PdfBorder(0);
        config.border.setTopWidth(0.5f);
        // Same left and top padding as the wound-data headline table, so the two headline blocks
        // keep the same inset.
        config.padding.setLeft(1);
        config.padding.setTop(0.5f);

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {

        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName,
                createHeadlineConfig(), template.getDataMapValue(
                        "loca_wound_data_discription"));
        addCell(labelContent);
    }

}
