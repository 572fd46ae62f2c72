package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDiscriptionComplementContent</Code> class 
 * which makes content(label and value) data for each cell column for wound pdf document.
 */
public class PdfWoundDocumentWoundDiscriptionComplementContent
        extends AbstractPdfAdlTableThreeColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDiscriptionComplementContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDiscriptionComplementContent(PdfDocument document,
            String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // 0.16 + 0.84 = 1.0. The narrow label column suits a short label beside a long value text.
        config.columnWidths = new float[] {0.16f, 0.84f};

        // Neither border nor padding is changed, so this row has no top rule like the headline
        // rows do.
        config.showHeader = false;
        config.showLine = false;

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {

        // Label then value, matching the two column widths in order.
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
                template.getDataMapValue("loca_wound_data_complement"));
        addCell(labelContent);

        // FitWidth sizes the value text to the 0.84 column.
        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName,
                createTextContentConfig(PdfTextContent.ScaleMode.FitWidth),
                template.getDataMapValue("data_wound_data_complement"));
        addCell(valueContent);
    }

}
