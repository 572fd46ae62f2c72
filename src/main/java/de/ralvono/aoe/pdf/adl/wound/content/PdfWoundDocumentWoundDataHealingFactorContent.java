/*
 * Renders the wound healing-factor entry of the wound PDF as a two-column table row. addData puts
 * in a label cell read from the template's data map under a loca_ key, then a value cell read
 * under the matching data_ key. The constructor fixes the table layout once through the static
 * config builder before addData fills the row from a PdfWoundDocumentTemplate.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableTwoColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDataHealingFactorContent</Code> class 
 * which makes content(label and value) data for each cell column for wound pdf document.
 */
public class PdfWoundDocumentWoundDataHealingFactorContent
        extends AbstractPdfAdlTableTwoColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDataHealingFactorContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDataHealingFactorContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // Two widths that sum to 1, one for each cell that addData adds, with the label added
        // first.
        config.columnWidths = new float[] {0.4f, 0.6f};

        config.showHeader = false;
        config.showLine = false;
        // The border is built with 0 and then only its top width is raised to 0.5, so a line is
        // drawn along the top edge alone.
        config.border = new PdfBorder(0);
        config.border.setTopWidth(0.5f);

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {

        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
                template.getDataMapValue("loca_wound_data_healing_factor"));
        addCell(labelContent);

        // FitWidth is passed only for the value; the label uses the inherited label config
        // instead.
        PdfTextContent valueContent = new PdfTextContent(mDocument, mAreaName,
                createTextContentConfig(PdfTextContent.ScaleMode.FitWidth),
                template.getDataMapValue("data_wound_data_healing_factor"));
        addCell(valueContent);
    }

}
