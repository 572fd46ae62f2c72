/*
 * Builds the five-column product table of an order document. The static config sets the column
 * widths, header labels taken from the template's data map, and header text styles. Each
 * addData(OrderItemData) call then appends one row of five text cells. Cells are added in the
 * order product, size, PZN, unit, amount, so the header labels and the addCell calls must stay in
 * the same order.
 */
package de.ralvono.aoe.pdf.adl.order.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.order.PdfOrderDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfPadding;

/**
 * @brief creates the table item at the order document
 * use addData to add a row to the table
 */
public class PdfOrderDocumentTableContent
		extends AbstractPdfAdlTableContent<PdfOrderDocumentTemplate> {
	/**
	 * Assigned only after super(...) returns, so it is still null while the base constructor runs.
	 */
	PdfOrderDocumentTemplate mTemplate;

	public PdfOrderDocumentTableContent(PdfDocument document, String areaName, PdfOrderDocumentTemplate template) {
		// createTableConfig must be static because it is evaluated as an argument to super(...),
		// before any instance state exists.
		super(document, areaName, createTableConfig(template));
		mTemplate = template;
	}

	/**
	 * @brief creates the table configuration with the header columns Product / Size / PZN / Unit  / Amount
	 * @param template - order template
	 * @return valid table content configuration
	 */
	private static PdfTableContent.TableContentConfig createTableConfig(PdfOrderDocumentTemplate template) {
		PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();
		// The fractions sum to 1.0: the product column gets 60% of the width and each of the other
		// four gets 10%.
		config.columnWidths = new float[] { 0.6F, 0.1F, 0.1F, 0.1F, 0.1F };
		config.showHeader = true;
		config.showLine = true;
		config.headerLineWidth = 1.0F;
		config.padding = new PdfPadding(20.0F);

		// The label order must match columnWidths and the cell order in addData, or headers end up
		// over the wrong columns.
		config.headerLabels = new String[] { template
				.getDataMapValue("loca_order_table_product"), template
				.getDataMapValue("loca_order_table_size"), template
				.getDataMapValue("loca_order_table_pzn"), template
				.getDataMapValue("loca_order_table_unit"), template
				.getDataMapValue("loca_order_table_amount") };

		// Five entries, one per column, and each call creates a new config object, so the header
		// cells share no config instance.
		config.headerContentConfigs = new PdfTextContent.TextContentConfig[] { createTableLabelConfig(),
				createTableLabelConfig(), createTableLabelConfig(), createTableLabelConfig(),
				createTableLabelConfig() };
		return config;
	}

	/**
	 * @brief creates table labels for order document 
	 * @return text configuration
	 */
	protected static PdfTextContent.TextContentConfig createTableLabelConfig() {
		PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
		config.fontName = "normal";
		config.border = new PdfBorder(0.0F);
		// The label fills the cell height, which gives the Bottom alignment room to push the text
		// down to the lower edge.
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.fontSize = 12.0F;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;

		return config;
	}
	
	@Override
	protected PdfTextContent.TextContentConfig createContentConfig(PdfTextContent.ScaleMode scaleMode) {
		PdfTextContent.TextContentConfig config = super.createContentConfig(scaleMode);
		config.border = new PdfBorder(0.0F);
		config.fontSize = 12.0F;
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;

		return config;
	}

	public void addData(OrderItemData data) {
		PdfTextContent nameContent;
		// A free-text row puts the whole text in the first column, and the other four cells get
		// the empty strings set by the one-argument constructor.
		if (data.isFreeText) {
			nameContent = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None), data.freeText);
		} else {
			// For example, name "Gauze" and manufacturer "Acme" give "Gauze - Acme"; if either is
			// null, Java string concatenation inserts "null".
			nameContent = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
					data.name + " - " + data.manufacturer);
		}
		

		PdfTextContent unitContent = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.unit);

		PdfTextContent sizeContent = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.size);

		PdfTextContent pznContent = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.pzn);

		PdfTextContent amountContent = new PdfTextContent(mDocument, mAreaName, createContentConfig(PdfTextContent.ScaleMode.None),
				data.amount);

		// The cells are created in a different order than they are added; only this addCell order
		// decides the columns, matching the header order.
		addCell(nameContent);
		addCell(sizeContent);
		addCell(pznContent);
		addCell(unitContent);
		addCell(amountContent);
	}
	
	/**
	 * @brief don't use - because template has no table row data
	 */
	@Override
	public void addData(PdfOrderDocumentTemplate template) {
		// Only prints a notice and adds no cells; order rows come from addData(OrderItemData).
		System.out.println("function not used addData with PdfOrderDocumentTemplate, use addData with OrderItemData");
	}


	/**
	 * @brief data object containg row content for table rows
	 */
	public static class OrderItemData {
		public String name;
		public String manufacturer;
		public String size;
		public String pzn;
		public String unit;
		public String amount;
		public String freeText;
		/**
		 * Selects which branch addData takes for the first cell.
		 */
		public boolean isFreeText;
		public OrderItemData(String name, String manufacturer, String size, String pzn, String unit, String amount) {
			this.name 			= name;
			this.manufacturer	= manufacturer;
			this.size 			= size;
			this.pzn         	= pzn;
			this.unit        	= unit;
			this.amount      	= amount;
			// Empty for structured rows, because addData reads freeText only when isFreeText is
			// true.
			this.freeText		= "";
			this.isFreeText		= false;
		}
		public OrderItemData(String freeText) {
			// Chains to the six-argument constructor so the structured fields become empty strings
			// instead of null, then switches the row into free-text mode.
			this("","","","","","");
			this.freeText 		= freeText;
			this.isFreeText		= true;
		}
	}

}
