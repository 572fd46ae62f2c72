/*
 * Renders the invoice address as a one-column table with no header and four stacked cells: the
 * label, then name, street and city, all read from the template's data map.
 * PdfOrderDocumentSignatureContent places it as its middle cell only when an invoice name is
 * present.
 */
package de.ralvono.aoe.pdf.adl.order.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.order.PdfOrderDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

public class PdfOrderDocumentInvoiceToContent extends AbstractPdfAdlTableContent<PdfOrderDocumentTemplate> {

	public PdfOrderDocumentInvoiceToContent(PdfDocument document, String areaName) {
		super(document, areaName, createTableConfig());
	}

	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig tableConfig = new PdfTableContent.TableContentConfig();
		// With one full-width column, the four cells stack vertically.
		tableConfig.columnWidths = new float[] { 1f };
		tableConfig.showHeader = false;
		tableConfig.showLine = false;

		return tableConfig;
	}

	@Override
	protected PdfTextContent.TextContentConfig createContentConfig(PdfTextContent.ScaleMode scaleMode) {
		// Borderless 12 pt text aligned to the cell bottom. A new config is built for each cell.
		PdfTextContent.TextContentConfig config = super.createContentConfig(scaleMode);
		config.border = new PdfBorder(0f);
		config.fontSize = 12;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
		return config;
	}

	@Override
	public void addData(PdfOrderDocumentTemplate data) {
		// The label comes from ORDER_INVOICE_SEND_TO_LOCA, set in the template constructor. The
		// other three values come from _DATA keys the caller sets.
		PdfTextContent invoiceToLoca = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_INVOICE_SEND_TO_LOCA));
		addCell(invoiceToLoca);

		PdfTextContent invoiceToNameData = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_INVOICE_SEND_TO_NAME_DATA));
		addCell(invoiceToNameData);

		PdfTextContent invoiceToStreetData = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_INVOICE_SEND_TO_STREET_DATA));
		addCell(invoiceToStreetData);

		PdfTextContent invoiceToCityData = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_INVOICE_SEND_TO_CITY_DATA));
		addCell(invoiceToCityData);
	}
}
