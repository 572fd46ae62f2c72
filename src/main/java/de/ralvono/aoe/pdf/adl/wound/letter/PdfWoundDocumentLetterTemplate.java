/*
 * Letter template that renders a bold title followed by body text, both into the "area_content"
 * area, from two data map entries. fillDefaultData seeds both entries with empty strings after the
 * parent's defaults, so renderContent gets a value even if a caller never set one. Both texts use
 * font size 12. The title also gets bottom padding converted from 8 millimetres.
 */
package de.ralvono.aoe.pdf.adl.wound.letter;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfLetterTemplate;
import de.ralvono.aoe.pdf.PdfUtils;
import de.ralvono.aoe.pdf.content.PdfTextContent;

import java.io.File;

public class PdfWoundDocumentLetterTemplate extends PdfLetterTemplate {
	public static final String CONTENT_DATA = "data_content";
	public static final String TITLE_DATA = "title_content";

	public PdfWoundDocumentLetterTemplate(File logoFile) {
		super(logoFile);
	}

	@Override
	protected void fillDefaultData() {
		// The parent's defaults are filled first, then the two text entries are added.
		super.fillDefaultData();

		addPairToDataMap(TITLE_DATA, "");
		addPairToDataMap(CONTENT_DATA, "");
	}

	@Override
	protected void renderContent(PdfDocument pdfDocument) {
		// The title is added before the body, so it comes first in the dynamic content of the
		// area.
		PdfTextContent title = new PdfTextContent(pdfDocument, "area_content", createTitleTextConfig(), getDataMapValue(TITLE_DATA));
		addDynamicContent(title);

		PdfTextContent content = new PdfTextContent(pdfDocument, "area_content", createTextConfig(), getDataMapValue(CONTENT_DATA));
		addDynamicContent(content);
	}

	private PdfTextContent.TextContentConfig createTitleTextConfig() {
		PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();

		config.fontName = "bold";
		config.fontSize = 12;
		// The spacing below the title is given in millimetres and converted to PDF units by
		// PdfUtils.
		config.padding.setBottom(PdfUtils.getWidthFromMilliMeters(8));

		return config;
	}

	private PdfTextContent.TextContentConfig createTextConfig() {
		PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();

		config.fontName = "normal";
		config.fontSize = 12;

		return config;
	}
}
