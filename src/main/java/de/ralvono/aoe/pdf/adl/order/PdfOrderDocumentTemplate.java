/*
 * Lays out and fills an A4 landscape order document. The constructor registers one page template
 * and the fixed label texts, and callers then supply order items, a worker signature and data-map
 * values before render is invoked. preparePage divides each page into four named areas: header,
 * logo, page number and table. render builds content objects bound to those area names. It queues
 * the header, logo and page number as static content, and the item table, a spacer, the
 * prescription status line and the signature block as dynamic content in the table area, then
 * hands over to the base render.
 */
package de.ralvono.aoe.pdf.adl.order;

import de.ralvono.aoe.pdf.PdfArea;
import de.ralvono.aoe.pdf.PdfContentArea;
import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfPage;
import de.ralvono.aoe.pdf.PdfTemplate;
import de.ralvono.aoe.pdf.PdfUtils;
import de.ralvono.aoe.pdf.adl.order.content.PdfOrderDocumentHeadContent;
import de.ralvono.aoe.pdf.adl.order.content.PdfOrderDocumentSignatureContent;
import de.ralvono.aoe.pdf.adl.order.content.PdfOrderDocumentTableContent;
import de.ralvono.aoe.pdf.adl.order.content.PdfOrderDocumentWundhausLogoContent;
import de.ralvono.aoe.pdf.content.PdfPageNumberContent;
import de.ralvono.aoe.pdf.content.PdfSpaceContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.util.ArrayList;
import java.util.List;

public class PdfOrderDocumentTemplate extends PdfTemplate {
	/**
	 * Area names link the rectangles registered in preparePage to the content objects created in
	 * render, so both sides must use the same constant.
	 */
	private static final String AREA_HEADER = "area_header";
	private static final String AREA_PAGE = "area_page";
	private static final String AREA_TABLE = "area_table";
	private static final String AREA_WUNDHAUS_LOGO = "area_wundhaus_logo";

	/**
	 * Keys into the inherited data map. The _LOCA keys get fixed label text in fillLocaData, while
	 * the _DATA keys are left for the caller to set before render.
	 */
	public static final String DOCUMENT_ORDER_LOCA = "loca_document_order";
	public static final String DOCUMENT_ORDER_DATE_DATA = "data_document_order_date";

	public static final String ORDER_TABLE_PROUDCT_LOCA = "loca_order_table_product";
	public static final String ORDER_TABLE_SIZE_LOCA = "loca_order_table_size";
	public static final String ORDER_TABLE_PZN_LOCA = "loca_order_table_pzn";
	public static final String ORDER_TABLE_UNIT_LOCA = "loca_order_table_unit";
	public static final String ORDER_TABLE_AMOUNT_LOCA = "loca_order_table_amount";
	public static final String ORDER_TABLE_MANUFACTOR_LOCA = "loca_order_table_manufactor";

	public static final String ORDER_PRESCRIPTION_STATUS_DATA = "data_prescription_status";
	public static final String ORDER_SEND_TO_LOCA = "loca_order_send_to";
	public static final String ORDER_SEND_TO_NAME_DATA = "data_order_send_to_name";
	public static final String ORDER_SEND_TO_STREET_DATA = "data_order_send_to_street";
	public static final String ORDER_SEND_TO_CITY_DATA = "data_order_send_to_city";
	public static final String ORDER_INVOICE_SEND_TO_LOCA = "invoice_loca_order_send_to";
	public static final String ORDER_INVOICE_SEND_TO_NAME_DATA = "data_invoice_order_send_to_name";
	public static final String ORDER_INVOICE_SEND_TO_STREET_DATA = "data_invoice_order_send_to_street";
	public static final String ORDER_INVOICE_SEND_TO_CITY_DATA = "data_invoice_order_send_to_city";
	public static final String ORDER_SIGNATUR_DATA = "data_order_signatur";

	public static final String DOCUMENT_ORDER_WUNDHAUS_LOGO_DATA = "data_document_order_wundhaus_logo";
	public static final String PATIENT_NAME_DATA = "data_patient_name";

	/**
	 * Sizes are given in millimetres and converted to PDF units once. preparePage uses them as
	 * fixed box sizes.
	 */
	private static final float HEADER_HEIGHT = PdfUtils.getWidthFromMilliMeters(25f);
	private static final float PAGE_HEIGHT = PdfUtils.getWidthFromMilliMeters(15f);
	private static final float LOGO_HEIGHT = PdfUtils.getWidthFromMilliMeters(10f);

	private static final float PAGE_WIDTH = PdfUtils.getWidthFromMilliMeters(15f);
	private static final float WUNDHAUS_LOGO_WIDTH = PdfUtils.getWidthFromMilliMeters(12f);

	/**
	 * Margins of 20, 25, 20 and 15 mm. preparePage reads them back through page.getPadding() to
	 * place every area.
	 */
	private static final PdfPadding PAGE_DEFAULT_PADDING = new PdfPadding(
			PdfUtils.getWidthFromMilliMeters(20f), PdfUtils.getWidthFromMilliMeters(25f),
			PdfUtils.getWidthFromMilliMeters(20f), PdfUtils.getWidthFromMilliMeters(15f));

	/**
	 * Registered in the constructor, so pages created from it share this A4 landscape size and
	 * padding.
	 */
	private static final PageTemplate PAGE_TEMPLATE = new PageTemplate(
			new PdfPage.PageConfig(PdfSize.A4_Landscape, PAGE_DEFAULT_PADDING), 0);

	/**
	 * Filled through addOrderItem and copied into the table content only when render runs, so
	 * items added after render do not appear.
	 */
	private List<PdfOrderDocumentTableContent.OrderItemData> mOrderItems = new ArrayList<>();

	/**
	 * Passed unchanged to the signature cell, and stays null until setWorkerSign is called.
	 */
	private List<PdfDrawPoint> mWorkerSignature;

	/**
	 * The page template and label texts are set up before any caller can add values or items.
	 */
	public PdfOrderDocumentTemplate() {
		this.addPageTemplate(PAGE_TEMPLATE);
		fillLocaData();
	}

	public void setWorkerSign(List<PdfDrawPoint> workerSign) {
		this.mWorkerSignature = workerSign;
	}

	public void addOrderItem(PdfOrderDocumentTableContent.OrderItemData orderItem) {
		this.mOrderItems.add(orderItem);
	}

	/**
	 * Stores the fixed column and section label texts under their _LOCA keys. Patient name, date,
	 * addresses, prescription status and signature label are not set here.
	 */
	private void fillLocaData() {
		addPairToDataMap(DOCUMENT_ORDER_LOCA, "Bestellung");
		addPairToDataMap(ORDER_TABLE_PROUDCT_LOCA, "Produkt");
		addPairToDataMap(ORDER_TABLE_MANUFACTOR_LOCA, "Hersteller");
		addPairToDataMap(ORDER_TABLE_SIZE_LOCA, "Größe");
		addPairToDataMap(ORDER_TABLE_PZN_LOCA, "PZN");
		addPairToDataMap(ORDER_TABLE_UNIT_LOCA, "Einheit");
		addPairToDataMap(ORDER_TABLE_AMOUNT_LOCA, "Menge");
		addPairToDataMap(ORDER_SEND_TO_LOCA, "Lieferung an:");
		addPairToDataMap(ORDER_INVOICE_SEND_TO_LOCA, "Rechnung an:");
	}

	@Override
	public void preparePage(PdfDocument document, PdfPage page) {
		// The base preparation runs first, then four areas are added to this page.
		super.preparePage(document, page);

		PdfPadding padding = page.getPadding();
		float pageWidth = page.getInnerWidth();
		float pageHight = page.getInnerHeight();

		// startY is the top edge of the inner area, measured up from the page bottom, since the
		// code subtracts the top padding from the page height.
		float startX = padding.getLeft();
		float startY = page.getHeight() - padding.getTop();

		// The header spans the inner width but is anchored to the page's top edge rather than the
		// inner top. Its bottom sits HEADER_HEIGHT below the page top, so it reaches into the top
		// padding.
		PdfContentArea headAre = new PdfContentArea(document,
				new PdfArea(startX, page.getHeight() - HEADER_HEIGHT, pageWidth, HEADER_HEIGHT));

		page.addContentArea(AREA_HEADER, headAre);

		// Centres the logo vertically within the top padding. With a 25 mm top margin and a 10 mm
		// logo, the gap is (25 - 10) / 2 = 7.5 mm, so the logo spans from 17.5 mm to 7.5 mm below
		// the page edge.
		float logoY = page.getHeight() - LOGO_HEIGHT - (padding.getTop() - LOGO_HEIGHT) * 0.5f;
		PdfContentArea wundhausLogoArea = new PdfContentArea(document,
				new PdfArea(padding.getLeft(), logoY, WUNDHAUS_LOGO_WIDTH, LOGO_HEIGHT));

		page.addContentArea(AREA_WUNDHAUS_LOGO, wundhausLogoArea);

		// Right-aligned to the inner area's right edge. Its top edge equals the table area's
		// bottom edge (startY - pageHight), so the page number box sits just under the table,
		// inside the bottom padding.
		PdfContentArea pageArea = new PdfContentArea(document,
				new PdfArea(startX + pageWidth - PAGE_WIDTH, startY - pageHight - PAGE_HEIGHT, PAGE_WIDTH, PAGE_HEIGHT));

		page.addContentArea(AREA_PAGE, pageArea);

		// Covers the whole inner area, and all dynamic content queued in render goes into it.
		PdfContentArea tableArea = new PdfContentArea(document,
				new PdfArea(startX, startY - pageHight, pageWidth, pageHight));

		page.addContentArea(AREA_TABLE, tableArea);
	}

	/**
	 * Base 9 pt text style, centred vertically with 2-unit side padding. It is used for the page
	 * number and as the starting point of the bold style.
	 */
	protected PdfTextContent.TextContentConfig createContentConfig() {
		PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
		config.fontName = "normal";
		config.fontSize = 9;
		config.padding.setLeftRight(2);
		config.padding.setTop(0);
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Center;
		return config;
	}

	/**
	 * Keeps the base padding but switches to a 12 pt bold font with no border and bottom
	 * alignment, for the prescription status line.
	 */
	protected PdfTextContent.TextContentConfig createContentBoldConfig() {
		PdfTextContent.TextContentConfig config = createContentConfig();
		config.fontName = "bold";
		config.border = new PdfBorder(0f);
		config.fontSize = 12;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
		return config;
	}

	@Override
	public void render(PdfDocument document) throws Exception {
		// Head
		PdfOrderDocumentHeadContent headContent = new PdfOrderDocumentHeadContent(document, AREA_HEADER);
		// The header takes its label, patient name and date from this template's data map.
		headContent.addData(this);
		addStaticContent(headContent);

		// Wundhaus Logo
		PdfOrderDocumentWundhausLogoContent wundhausLogoContent = new PdfOrderDocumentWundhausLogoContent(document,
				AREA_WUNDHAUS_LOGO);
		wundhausLogoContent.addData(this);
		addStaticContent(wundhausLogoContent);

		// Page number
		PdfPageNumberContent pageContent = new PdfPageNumberContent(document, this, AREA_PAGE, createContentConfig());
		// The three static contents are bound to the header, logo and page areas that preparePage
		// registers.
		addStaticContent(pageContent);

		// Order table
		PdfOrderDocumentTableContent tableContent = new PdfOrderDocumentTableContent(document,
				AREA_TABLE, this);
		// Copies every collected item into the table. An empty list still adds the table content.
		for (PdfOrderDocumentTableContent.OrderItemData item : mOrderItems) {
			tableContent.addData(item);
		}
		// Dynamic contents are queued into the table area in this order: item table, spacer,
		// prescription status line, then signature block.
		addDynamicContent(tableContent);
		
		// A 0 by 1 space separates the item table from the status text.
		addDynamicContent(new PdfSpaceContent(document, AREA_TABLE, 0, 1));

		// Prescription status text
		PdfTextContent prescriptionStatus = new PdfTextContent(document, AREA_TABLE, createContentBoldConfig(),
				getDataMapValue(ORDER_PRESCRIPTION_STATUS_DATA));
		// The status text comes from ORDER_PRESCRIPTION_STATUS_DATA, which fillLocaData does not
		// set, so the caller supplies it.
		addDynamicContent(prescriptionStatus);

		// Signature
		PdfOrderDocumentSignatureContent signature = new PdfOrderDocumentSignatureContent(document, AREA_TABLE,
				mWorkerSignature, this);
		// Builds the address cells and the signature cell from this template before the block is
		// queued.
		signature.addData(this);
		addDynamicContent(signature);

		// render doc
		super.render(document);
	}
}
