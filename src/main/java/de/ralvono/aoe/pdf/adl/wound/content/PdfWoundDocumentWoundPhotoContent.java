package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfImageContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.io.File;

/**
 * 
 * <Code>@link PdfWoundDocumentWoundPhotoContent</Code> class 
 * which makes content for a cell column for wound pdf document.
 */
public class PdfWoundDocumentWoundPhotoContent
        extends AbstractPdfAdlTableContent<PdfWoundDocumentTemplate> {

    /**
     * Creates a new instance of <code>PdfWoundDocumentWoundPhotoContent</code>.
     *
     * @param document
     * @param areaName
     */
    public PdfWoundDocumentWoundPhotoContent(PdfDocument document, String areaName) {
        super(document, areaName, createTableConfig());
    }

    /**
     * Creates the table config.
     *
     * @return the table content config
     */
    private static PdfTableContent.TableContentConfig createTableConfig() {
        PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

        // A single column taking the whole table width (1.0) holds the photo cell.
        config.columnWidths = new float[] {1f};

        config.showHeader = false;
        config.showLine = false;
        // Left padding 1 and top padding 0.5 of the table are separate from the image's own
        // padding below.
        config.padding.setLeft(1);
        config.padding.setTop(0.5f);

        return config;
    }

    /**
     * Creates the config for the wound photo, a fixed size square keeping the aspect ratio.
     *
     * @return the image content config
     */
    private PdfImageContent.ImageContentConfig photoConfig() {
        PdfImageContent.ImageContentConfig config = new PdfImageContent.ImageContentConfig();
        config.layoutHeight = PdfContent.Layout.FIX_SIZE;
        config.layoutWidth = PdfContent.Layout.FIX_SIZE;
        // The photo gets a fixed 170 by 170 box.
        config.fixSize = new PdfSize(170f);
        // All image padding is reset to 0 first, so only the 9 left inset applies.
        config.padding = new PdfPadding(0f);
        config.padding.setLeft(9f);
        // ASPECT_FIT scales the photo to fit inside the 170 box without distorting it.
        config.scaleMode = PdfImageContent.ScaleMode.ASPECT_FIT;

        return config;
    }

    @Override
    public void addData(PdfWoundDocumentTemplate template) {

        // When the key maps to null, no cell is added and the table stays empty.
        if (template.getDataMapValue("data_wound_data_photo") != null) {
            // The mapped value is used as a file path for the image.
            PdfImageContent imageContent = new PdfImageContent(mDocument, mAreaName,
                    new File(template.getDataMapValue("data_wound_data_photo")));
            imageContent.setConfig(photoConfig());
            addCell(imageContent);
        }

    }
}
