/*
 * Renders the delivery address as a one-column table with no header: a label cell followed by
 * name, street and city cells, all read from the template's data map.
 * PdfOrderDocumentSignatureContent always places it as the first cell of its row.
 */
package de.ralvono.aoe.pdf.adl.order.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.order.PdfOrderDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

public class PdfOrderDocumentSendToContent extends AbstractPdfAdlTableContent<PdfOrderDocumentTemplate>{
	
	public PdfOrderDocumentSendToContent(PdfDocument document, String areaName) {
		super(document, areaName, createTableConfig());
	}
	
	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig tableConfig = new PdfTableContent.TableContentConfig();
		// One full-width column, so the four cells stack vertically.
		tableConfig.columnWidths = new float[] {1f};
		tableConfig.showHeader = false;
		tableConfig.showLine = false;
		
		return tableConfig;
	}
	
	@Override
	protected PdfTextContent.TextContentConfig createContentConfig(PdfTextContent.ScaleMode scaleMode) {
		// Borderless, bottom-aligned 12 pt text, the same style as the invoice block, so both
		// address columns match.
		PdfTextContent.TextContentConfig config = super.createContentConfig(scaleMode);
		config.border = new PdfBorder(0f);
		config.fontSize = 12;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
		return config;
	}

	@Override
	public void addData(PdfOrderDocumentTemplate data) {		
		// The label key is filled by the template constructor. Name, street and city must be set
		// by the caller, otherwise each cell gets whatever the data map returns for a missing key.
		PdfTextContent sendToLoca = new PdfTextContent(mDocument, mAreaName,
				createContentConfig(PdfTextContent.ScaleMode.None), data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_SEND_TO_LOCA));
		addCell(sendToLoca);
		
		PdfTextContent sendToNameData = new PdfTextContent(mDocument, mAreaName,
				createContentConfig(PdfTextContent.ScaleMode.None), data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_SEND_TO_NAME_DATA));
		addCell(sendToNameData);
		
		PdfTextContent sendToStreetData = new PdfTextContent(mDocument, mAreaName,
				createContentConfig(PdfTextContent.ScaleMode.None), data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_SEND_TO_STREET_DATA));
		addCell(sendToStreetData);
		
		PdfTextContent sendToCityData = new PdfTextContent(mDocument, mAreaName,
				createContentConfig(PdfTextContent.ScaleMode.None), data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_SEND_TO_CITY_DATA));
		addCell(sendToCityData);
	}

}
