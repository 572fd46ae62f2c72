/*
 * Image element that shows the wound report logo, scaled with ASPECT_FIT and filling both parent
 * width and height. addData installs the config and loads the file only when the template's data
 * map holds a path under the logo key.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfImageContent;

import java.io.File;

public class PdfWoundDocumentLogoContent extends PdfImageContent {
	public PdfWoundDocumentLogoContent(PdfDocument document, String areaName) {
		super(document, areaName);
	}

	protected static ImageContentConfig createContentConfig() {
		ImageContentConfig config = new ImageContentConfig();
		config.scaleMode = PdfImageContent.ScaleMode.ASPECT_FIT;
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.layoutWidth = PdfContent.Layout.MATCH_PARENT;

		return config;
	}

	public void addData(PdfWoundDocumentTemplate template) {
        // The constructor passes no config, so this layout applies only after addData runs.
        setConfig(createContentConfig());
        
        // Without a path value no image file is set, though the config is still applied.
        if (template.getDataMapValue("data_document_woundreport_logo") != null) {
        	setImageFile(new File(template.getDataMapValue("data_document_woundreport_logo")));
        }
	}
}
