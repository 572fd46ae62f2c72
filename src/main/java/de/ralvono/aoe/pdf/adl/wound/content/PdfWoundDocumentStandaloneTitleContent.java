package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * 
 * <Code>PdfWoundDocumentStandaloneTitleContent</Code> class which makes 
 * text/label content in one cell column for wound pdf document standalone data
 */
public class PdfWoundDocumentStandaloneTitleContent extends AbstractPdfAdlTableContent<PdfWoundDocumentTemplate> {


    /**
     * data map key of the title value of this cell 
     */
    private String mapValue;

    /**
     * Creates a new instance of <code>PdfWoundDocumentStandaloneTitleContent</code>.
     *
     * @param document
     * @param areaName
     * @param mapValue
     * @param border
     */
    public PdfWoundDocumentStandaloneTitleContent(PdfDocument document, String areaName,
            String mapValue, PdfBorder border) {
        super(document, areaName, createTableConfig(border));
        this.mapValue = mapValue;
    }

    /**
     * Creates the table config.
     *
     * @param border set border for this table, ignored if null
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig(PdfBorder border) {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // Widths are fractions of the table width: 0.4 + 0.6 = 1.0. Each row takes one cell per
        // column, and addData supplies only the title cell.
        config.columnWidths = new float[] {0.4f, 0.6f};

        config.showHeader = false;
        config.showLine = false;
        config.padding.setLeft(1);
        config.padding.setTop(0.5f);

        // On null the default border of the fresh config stays. Otherwise the given border object
        // is used as passed.
        if (border != null) {
            config.border = border;
        }

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {

        // mapValue is the data map key. The title shows whatever text the template maps to that
        // key, set in headline style.
        PdfTextContent labelContent = new PdfTextContent(mDocument, mAreaName,
                createHeadlineConfig(), template.getDataMapValue(mapValue));
        addCell(labelContent);
    }

}
