/*
 * Lays out the exudate part of the wound description as a three-column table. addData adds four
 * text rows (amount, color, smell and texture), each pairing a loca_ label key with a data_ value
 * key from the template's data map, and then ends with a spacer cell. Every row is built by the
 * inherited addContentRow helper with the FitWidth scale mode.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundDiscriptionExudateContent</Code> class 
 * which makes content(label and value) data for each cell column for wound pdf document
 */
public class PdfWoundDocumentWoundDiscriptionExudateContent
        extends AbstractPdfAdlTableThreeColumContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundDiscriptionExudateContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundDiscriptionExudateContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // Same 0.3, 0.3, 0.4 split as the edge checklist; the three widths sum to 1.
        config.columnWidths = new float[] {0.3f, 0.3f, 0.4f};

        config.showHeader = false;
        config.showLine = false;

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {

        // The first row carries one extra leading key, loca_wound_data_exudate, that the three
        // rows after it do not have.
        addContentRow(template, "loca_wound_data_exudate",
                "loca_wound_data_exudate_amount",
                "data_wound_data_exudate_amount",
                PdfTextContent.ScaleMode.FitWidth);

        addContentRow(template, "loca_wound_data_exudate_color",
                "data_wound_data_exudate_color",
                PdfTextContent.ScaleMode.FitWidth);

        addContentRow(template, "loca_wound_data_exudate_smell",
                "data_wound_data_exudate_smell",
                PdfTextContent.ScaleMode.FitWidth);

        addContentRow(template, "loca_wound_data_exudate_texture",
                "data_wound_data_exudate_texture",
                PdfTextContent.ScaleMode.FitWidth);

        // The spacer is added after the four rows, so it comes last in cell order; the checkbox
        // blocks add no such cell.
        addCell(new AbstractPdfAdlTableContent.PdfSpacerContent(mDocument, mAreaName));
    }

}
