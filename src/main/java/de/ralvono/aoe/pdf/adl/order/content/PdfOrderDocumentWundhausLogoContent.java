/*
 * Image element that shows a logo on the order document, centered, at the full height of its
 * parent. addData installs the config and loads an image file only when the template's data map
 * holds a path under the logo key.
 */
package de.ralvono.aoe.pdf.adl.order.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.order.PdfOrderDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfImageContent;

import java.io.File;

public class PdfOrderDocumentWundhausLogoContent extends PdfImageContent {
	public PdfOrderDocumentWundhausLogoContent(PdfDocument document, String areaName) {
		super(document, areaName);
	}

	protected static ImageContentConfig createContentConfig() {
		ImageContentConfig config = new ImageContentConfig();
		config.scaleMode = PdfImageContent.ScaleMode.CENTER;
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;

		return config;
	}

	public void addData(PdfOrderDocumentTemplate template) {
        // The constructor passes no config, so the centered layout takes effect only once addData
        // has run.
        setConfig(createContentConfig());
        
        // Without a path value the config is still set, but no image file is assigned.
        if (template.getDataMapValue("data_document_order_wundhaus_logo") != null) {
        	setImageFile(new File(template.getDataMapValue("data_document_order_wundhaus_logo")));
        }
	}
}
