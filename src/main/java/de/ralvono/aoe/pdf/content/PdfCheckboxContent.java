/*
 * Text content subtype whose only change is that clone keeps the subtype, so copies of a checkbox
 * stay checkboxes.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;

public class PdfCheckboxContent extends PdfTextContent{

	public PdfCheckboxContent(PdfDocument document, String area, TextContentConfig config, String text) {
		super(document, area, config, text);
	}

	protected PdfCheckboxContent(PdfCheckboxContent textContent, TextContentConfig config) {
		super(textContent, config);
	}

	@Override
	public PdfContent clone() {
		return new PdfCheckboxContent(this, (TextContentConfig) mConfig);
	}
}
