/*
 * Content element with no text or image. It draws a 1.0-wide border in PdfColor(0) around whatever
 * area it fills, matching both the parent's height and width.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfColor;

public class PdfWoundDocumentBackgroundContent extends PdfContent {

	public PdfWoundDocumentBackgroundContent(PdfDocument document, String areaName) {
		super(document, areaName, createContentConfig());
	}

	private static ContentConfig createContentConfig() {
		ContentConfig config = new ContentConfig();
		config.border = new PdfBorder(1.0F, new PdfColor(0));
		config.layoutHeight = Layout.MATCH_PARENT;
		config.layoutWidth = Layout.MATCH_PARENT;

		return config;
	}

	@Override
	public PdfContentSplit split(float arg0, float arg1) {
		return null;
	}

	@Override
	public PdfContent clone() {
		return null;
	}
}
