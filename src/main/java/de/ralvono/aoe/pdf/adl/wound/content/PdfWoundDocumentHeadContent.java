/*
 * Title text of the wound document, set at 18pt and centered both horizontally and vertically,
 * with 2.0 padding on the left and right. It starts with empty text, and addData replaces that
 * with the template's report title value.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;

public class PdfWoundDocumentHeadContent extends PdfTextContent {
	public PdfWoundDocumentHeadContent(PdfDocument document, String areaName) {
		// The empty text stays until addData calls setText.
		super(document, areaName, createContentConfig(), "");
	}

	protected static TextContentConfig createContentConfig() {
		TextContentConfig config = new TextContentConfig();
		config.fontName = "normal";
		config.padding.setLeftRight(2.0F);
		config.fontSize = 18.0F;
		config.textAlignment = PdfTextContent.Alignment.Center;
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Center;

		return config;
	}

	public void addData(PdfWoundDocumentTemplate template) {
		setText(template.getDataMapValue("data_document_woundreport"));
	}

	@Override
	public PdfContent.PdfContentSplit split(float arg0, float arg1) {
		return null;
	}
}
