/*
 * Fixed-size box that draws a worker signature given as a list of draw points, which are passed
 * through to the base signature content. The box is 50 mm wide and 80 units high, with 5.0 padding
 * on all sides, only a 0.5 left border, and showLine off.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfUtils;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfSignatureContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;
import de.ralvono.aoe.pdf.util.PdfPadding;

import java.util.List;

public class PdfWoundDocumentSignatureContent extends PdfSignatureContent {
	/**
	 * The width is converted from millimetres through PdfUtils, while HEIGHT is given directly in
	 * the layout unit without conversion.
	 */
	private static final float WIDTH = PdfUtils.getWidthFromMilliMeters(50.0F);
    private static final float HEIGHT = 80.0F;

    public PdfWoundDocumentSignatureContent(PdfDocument document, String areaName,
                                   List<PdfDrawPoint> workerSignatur) {
        super(document, areaName, createBaseSignatureConfig(), workerSignatur);
    }

    private static SignatureContentConfig createBaseSignatureConfig() {
        SignatureContentConfig config = new SignatureContentConfig();
        config.layoutHeight = PdfContent.Layout.FIX_SIZE;
        config.layoutWidth = PdfContent.Layout.FIX_SIZE;
        // Changes the default fixSize object in place instead of assigning a new PdfSize.
        config.fixSize.setHeight(HEIGHT);
        config.fixSize.setWidth(WIDTH);
        
        config.border = new PdfBorder(0.0F);
        config.border.setLeftWidth(0.5F);
        
        config.padding = new PdfPadding(5.0F);
        config.showLine = false;

        return config;
    }

}
