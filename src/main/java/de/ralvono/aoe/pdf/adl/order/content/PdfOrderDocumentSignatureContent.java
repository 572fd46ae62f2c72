/*
 * Builds the closing block of the order as a three-column table. It holds the delivery address,
 * then the invoice address or an empty cell, then a fixed-size signature field drawn from the
 * worker's captured points. The template constructs it with the signature points and calls addData
 * with itself. addData then nests the two address tables and the signature content as cells.
 */
package de.ralvono.aoe.pdf.adl.order.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfUtils;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.order.PdfOrderDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfSignatureContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;
import de.ralvono.aoe.pdf.util.PdfPadding;

import java.util.List;

public class PdfOrderDocumentSignatureContent extends AbstractPdfAdlTableContent<PdfOrderDocumentTemplate>{
	/**
	 * HEIGHT is in raw PDF units, while WIDTH is converted from 50 mm. Together they set the fixed
	 * size of the signature field.
	 */
	private static final float HEIGHT = 80;
	private static final float WIDTH = PdfUtils.getWidthFromMilliMeters(50);
	
	PdfOrderDocumentTemplate mTemplate;
	/**
	 * Handed unchanged to PdfSignatureContent, and null if the template never received a
	 * signature.
	 */
	List<PdfDrawPoint> mWorkerSignatur;

	public PdfOrderDocumentSignatureContent(PdfDocument document, String areaName,
			List<PdfDrawPoint> workerSignatur, PdfOrderDocumentTemplate template) {
		super(document, areaName, createTableConfig());
		mTemplate = template;
		mWorkerSignatur = workerSignatur;
	}
	
	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig tableConfig = new PdfTableContent.TableContentConfig();
		tableConfig.columnWidths = new float[] {0.3f, 0.3f, 0.3f};
		tableConfig.showHeader = false;
		tableConfig.showLine = false;
		tableConfig.headerLineWidth = 1f;
		// The table has 20-unit padding around its three cells.
		tableConfig.padding = new PdfPadding(20f);
		return tableConfig;
	}

	@Override
	protected PdfTextContent.TextContentConfig createContentConfig(PdfTextContent.ScaleMode scaleMode) {
		PdfTextContent.TextContentConfig config = super.createContentConfig(scaleMode);
		config.border = new PdfBorder(0f);
		config.fontSize = 12;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
		return config;
	}
	
	/**
	 * Fixes the field at WIDTH by HEIGHT and shows the signing line. It labels the field with the
	 * data-map value under keyName, styled with this class's 12 pt text config.
	 */
	private PdfSignatureContent.SignatureContentConfig createBaseSignatureConfig(PdfOrderDocumentTemplate template, String keyName) {
		PdfSignatureContent.SignatureContentConfig config = new PdfSignatureContent.SignatureContentConfig();
		config.layoutHeight = PdfContent.Layout.FIX_SIZE;
		config.layoutWidth = PdfContent.Layout.FIX_SIZE;
		config.fixSize.setHeight(HEIGHT);
		config.fixSize.setWidth(WIDTH);
		config.showLine = true;
		config.signatureTextContent = createContentConfig(PdfTextContent.ScaleMode.None);
		config.signatureLabel = template.getDataMapValue(keyName);
		return config;
	}

	@Override
	public void addData(PdfOrderDocumentTemplate data) {
		// The delivery address is always the first cell.
		PdfOrderDocumentSendToContent sendTo = new PdfOrderDocumentSendToContent(mDocument, mAreaName);
		sendTo.addData(data);
		addCell(sendTo);
		
		// Only a non-null invoice name adds the invoice table. Otherwise a null cell keeps the
		// signature in the third column.
		if (data.getDataMapValue(PdfOrderDocumentTemplate.ORDER_INVOICE_SEND_TO_NAME_DATA) != null) {
			PdfOrderDocumentInvoiceToContent invoiceTo = new PdfOrderDocumentInvoiceToContent(mDocument, mAreaName);
			invoiceTo.addData(data);
			addCell(invoiceTo);
		} else {
			addCell(null); //empty space
		}
		
		// The signature label comes from ORDER_SIGNATUR_DATA, which the template does not set
		// itself.
		PdfSignatureContent signature = new PdfSignatureContent(mDocument, mAreaName,
				createBaseSignatureConfig(data, PdfOrderDocumentTemplate.ORDER_SIGNATUR_DATA), mWorkerSignatur);
		addCell(signature);
	}
}
