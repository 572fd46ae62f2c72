/*
 * Builds the page header as one borderless row of three columns, 40%, 40% and 20% wide, holding
 * the order label, the patient name and the order date. Only a 1-unit bottom border is drawn,
 * which gives a rule under the row. The label cell uses an 18 pt style and the two data cells a 16
 * pt style, all bottom-aligned and stretched to the header area's height.
 */
package de.ralvono.aoe.pdf.adl.order.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.order.PdfOrderDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

public class PdfOrderDocumentHeadContent extends AbstractPdfAdlTableThreeColumContent<PdfOrderDocumentTemplate> {

	public PdfOrderDocumentHeadContent(PdfDocument document, String areaName) {
		super(document, areaName, createTableConfig());
	}
	
	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig tableConfig = new PdfTableContent.TableContentConfig();
		tableConfig.columnWidths = new float[] {0.4f, 0.4f, 0.2f};
		tableConfig.showHeader = false;
		tableConfig.showLine = false;
		tableConfig.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		tableConfig.border = new PdfBorder(0f);
		tableConfig.border.setBottomWidth(1f);
		
		return tableConfig;
	}
	
	@Override
	protected PdfTextContent.TextContentConfig createLabelConfig() {
		// Starts from the base style through super, not this class's override, so border and
		// layout height must be set again here.
		PdfTextContent.TextContentConfig config = super.createContentConfig(PdfTextContent.ScaleMode.None);
		config.border = new PdfBorder(0f);
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.fontSize = 18;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
		return config;
	}
	
	@Override
	protected PdfTextContent.TextContentConfig createContentConfig(PdfTextContent.ScaleMode scaleMode) {
		PdfTextContent.TextContentConfig config = super.createContentConfig(scaleMode);
		config.border = new PdfBorder(0f);
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.fontSize = 16;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
		return config;
	}

	@Override
	public void addData(PdfOrderDocumentTemplate data) {
		// One label key followed by two data keys, matching the three column widths.
		addContentRow(data, PdfOrderDocumentTemplate.DOCUMENT_ORDER_LOCA,
				PdfOrderDocumentTemplate.PATIENT_NAME_DATA,
				PdfOrderDocumentTemplate.DOCUMENT_ORDER_DATE_DATA, PdfTextContent.ScaleMode.None);
	}
}
