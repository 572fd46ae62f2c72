/*
 * Builds a one-column table section with four wound size entries (length, width, depth, pocket).
 * Each entry is a checkbox-style row with a spacer cell before it. The table config is built
 * statically and handed to the superclass constructor. The superclass checkbox text config is
 * adjusted so each entry wraps its height, fills the cell width and is left-aligned. addData
 * passes the template and a pair of keys for each row.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableThreeColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

public class PdfWoundDocumentWoundSizeContent extends AbstractPdfAdlTableThreeColumContent<PdfWoundDocumentTemplate> {
	public PdfWoundDocumentWoundSizeContent(PdfDocument document, String name) {
		super(document, name, createTableConfig());
	}

	/**
	 * Static because it is called inside the constructor's super call, before any instance exists.
	 */
	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig tableConfig = new PdfTableContent.TableContentConfig();

		// A single width entry gives the table exactly one column.
		tableConfig.columnWidths = new float[]{1};
		tableConfig.showHeader = false;
		tableConfig.showLine = false;
		// Starts with every edge at width 0 and then turns on only the bottom edge at 0.5.
		tableConfig.border = new PdfBorder(0);
		tableConfig.border.setBottomWidth(0.5f);

		return tableConfig;
	}

	@Override
	protected PdfTextContent.TextContentConfig createCheckboxConfig() {
		// Keeps everything the parent checkbox config sets and overrides only the sizing and
		// alignment.
		PdfTextContent.TextContentConfig config = super.createCheckboxConfig();

		config.layoutHeight = PdfContent.Layout.WRAP_CONTENT;
		config.layoutWidth = PdfContent.Layout.MATCH_PARENT;
		config.textAlignment = PdfTextContent.Alignment.Left;

		return config;
	}

	@Override
	public void addData(PdfWoundDocumentTemplate template) {
		// A spacer cell goes before each entry, and the same spacer-then-row pattern repeats for
		// all four entries.
		addCell(new AbstractPdfAdlTableContent.PdfSpacerContent(mDocument, mAreaName));
		addContentCheckboxRow(template, "loca_wound_data_length", "data_wound_data_length");
		addCell(new AbstractPdfAdlTableContent.PdfSpacerContent(mDocument, mAreaName));
		addContentCheckboxRow(template, "loca_wound_data_width", "data_wound_data_width");
		addCell(new AbstractPdfAdlTableContent.PdfSpacerContent(mDocument, mAreaName));
		addContentCheckboxRow(template, "loca_wound_data_depth", "data_wound_data_depth");
		addCell(new AbstractPdfAdlTableContent.PdfSpacerContent(mDocument, mAreaName));
		addContentCheckboxRow(template, "loca_wound_data_pocket", "data_wound_data_pocket");
	}
}
