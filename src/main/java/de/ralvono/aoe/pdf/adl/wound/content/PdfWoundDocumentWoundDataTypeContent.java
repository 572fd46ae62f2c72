package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableTwoColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDataTypeContent</Code> class 
 * which makes text/label content for each cell column for wound pdf document
 */
public class PdfWoundDocumentWoundDataTypeContent
        extends AbstractPdfAdlTableTwoColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDataTypeContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDataTypeContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // 0.13 + 0.87 = 1.0. The short label column leaves most of the row for the type value.
        config.columnWidths = new float[] {0.13f, 0.87f};

        // No border or padding is set here, so the defaults of a new config apply.
        config.showHeader = false;
        config.showLine = false;
        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {
        // The label comes from the "loca_" key and the value from the "data_" key, added in column
        // order.
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
                template.getDataMapValue("loca_wound_data_type"));
        addCell(labelContent);

        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName,
                createTextContentConfig(PdfTextContent.ScaleMode.FitWidth),
                template.getDataMapValue("data_wound_data_type"));
        addCell(valueContent);
    }

}
