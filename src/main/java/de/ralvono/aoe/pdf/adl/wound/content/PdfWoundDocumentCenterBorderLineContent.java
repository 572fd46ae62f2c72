/*
 * Content element with no text or image whose only visible part is a 0.5-wide left border across
 * the full parent height, forming a vertical divider. The border starts at zero on all sides and
 * only the left side is widened.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

public class PdfWoundDocumentCenterBorderLineContent extends PdfContent {

	public PdfWoundDocumentCenterBorderLineContent(PdfDocument document, String areaName) {
		super(document, areaName, createContentConfig());
	}

	private static ContentConfig createContentConfig() {
		ContentConfig config = new ContentConfig();
		config.border = new PdfBorder(0.0F);
		config.border.setLeftWidth(0.5F);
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
