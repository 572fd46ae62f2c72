/*
 * Footer of the wound document as a two-column table of 58% and 42% width, without header or
 * lines, filling its parent. addData adds two 12pt label cells from the template's data map: the
 * data value on the left and the localized text on the right.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;

public class PdfWoundDocumentFooterContent
		extends AbstractPdfAdlTableContent<PdfWoundDocumentTemplate> {
	public PdfWoundDocumentFooterContent(PdfDocument document, String areaName) {
		super(document, areaName, createTableConfig());
	}

	protected static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

		// The fractions sum to 1.0, so together the two columns span the full table width.
		config.columnWidths = new float[] { 0.58F, 0.42F };
		config.showHeader = false;
		config.showLine = false;
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.layoutWidth = PdfContent.Layout.MATCH_PARENT;
		
		return config;
	}

	@Override
	protected PdfTextContent.TextContentConfig createLabelConfig() {
		// Keeps the base label style but raises the font size to 12; both footer cells use it.
		PdfTextContent.TextContentConfig config = super.createLabelConfig();
		config.fontSize = 12.0F;
		return config;
	}

	@Override
	public void addData(PdfWoundDocumentTemplate template) {
		// The data key is added before the localization key; swapping these two calls swaps the
		// columns.
		PdfTextContent personContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
				template.getDataMapValue("data_wound_data_footer"));
		addCell(personContent);

		PdfTextContent therapyContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
				template.getDataMapValue("loca_wound_data_footer"));
		addCell(therapyContent);
	}
}
