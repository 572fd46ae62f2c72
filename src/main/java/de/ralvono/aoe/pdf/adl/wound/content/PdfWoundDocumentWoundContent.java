package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableTwoColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * <Code>PdfWoundDocumentWoundContent</Code> for the headline Wound Data 
 * for wound pdf document data
 */
public class PdfWoundDocumentWoundContent
        extends AbstractPdfAdlTableTwoColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundContent</code>.
     *
     * @param document
     * @param areaName String value of area name
     */
    public PdfWoundDocumentWoundContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // Fractions of the table width that add up to 1.0. The headline fills the 0.4 column.
        config.columnWidths = new float[] {0.4f, 0.6f};

        config.showHeader = false;
        config.showLine = false;
        // All border widths start at 0 and only the top is set to 0.5. This gives a thin rule
        // above the section headline and no other lines.
        config.border = new PdfBorder(0);
        config.border.setTopWidth(0.5f);
        config.padding.setLeft(1);
        config.padding.setTop(0.5f);

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {

        PdfTextContent headlineContent = new PdfTextContent(mDocument, mAreaName,
                createHeadlineConfig(),
                template.getDataMapValue("loca_wound_data_wound_data"));
        addCell(headlineContent);
        // Adds a second entry with no content so the two-column row is complete next to the
        // headline.
        addCell(null);
    }

}
