/*
 * Image content that shows a logo whose file path is read from the template's data map. addData
 * first installs a config that centres the image and matches the parent's height. It then sets the
 * image file only when the path value is not null.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfImageContent;

import java.io.File;

public class PdfWoundDocumentWundhausLogoContent extends PdfImageContent {
	public PdfWoundDocumentWundhausLogoContent(PdfDocument document, String areaName) {
		super(document, areaName);
	}

	protected static PdfImageContent.ImageContentConfig createContentConfig() {
		PdfImageContent.ImageContentConfig config = new PdfImageContent.ImageContentConfig();

		config.scaleMode = PdfImageContent.ScaleMode.CENTER;
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;

		return config;
	}

	public void addData(PdfWoundDocumentTemplate template) {
		setConfig(createContentConfig());
		// With a null value no image file is set. The same key is read twice, once for the check
		// and once to build the File.
		if (template.getDataMapValue("data_document_woundreport_wundhaus_logo") != null) {
			setImageFile(new File(template.getDataMapValue("data_document_woundreport_wundhaus_logo")));
		}
	}
}
