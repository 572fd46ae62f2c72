/*
 * Builds a two-column table section for wound therapy: a headline row and then five label/value
 * rows (cleaning products, filling, covering, fixing products and rate). The columns are weighted
 * 0.25 to 0.75. The first data row uses addTextContentRow and the other four use
 * addTextTopBoarderContentRow. Every row uses FitWidth scaling. The table config is built
 * statically because it is needed in the super call, before the instance exists.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableTwoColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfPadding;

public class PdfWoundDocumentWoundTherapyContent extends AbstractPdfAdlTableTwoColumContent<PdfWoundDocumentTemplate> {
	public PdfWoundDocumentWoundTherapyContent(PdfDocument document, String name) {
		super(document, name, createTableConfig());
	}

	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig tableConfig = new PdfTableContent.TableContentConfig();

		// Two entries give two columns, weighted 0.25 for the first and 0.75 for the second.
		tableConfig.columnWidths = new float[]{0.25f, 0.75f};
		tableConfig.showHeader = false;
		tableConfig.showLine = false;
		// All edges start at width 0, and only the top edge is then set to 0.5.
		tableConfig.border = new PdfBorder(0);
		tableConfig.border.setTopWidth(0.5f);

		// A fresh padding object gets only a left and a top inset. The other sides keep whatever
		// PdfPadding defaults to.
		tableConfig.padding = new PdfPadding();
		tableConfig.padding.setLeft(1);
		tableConfig.padding.setTop(0.5f);

		return tableConfig;
	}

	@Override
	public void addData(PdfWoundDocumentTemplate template) {
		// Headline
		PdfTextContent headlineContent = new PdfTextContent(mDocument, mAreaName, createHeadlineConfig(), template.getDataMapValue("loca_wound_data_Therapy"));
		// The headline text is read from the data map and placed in the first column.
		addCell(headlineContent);
		// A null second cell completes the headline row, so the following label/value pairs start
		// again at the first column.
		addCell(null);

		// Only this first data row uses the plain row method. The four rows after it use the
		// top-border variant.
		addTextContentRow(template, "loca_wound_data_therapy_cleaning_products", "data_wound_data_therapy_cleaning_products", PdfTextContent.ScaleMode.FitWidth);
		addTextTopBoarderContentRow(template, "loca_wound_data_therapy_filling_filling", "data_wound_data_therapy_filling_filling", PdfTextContent.ScaleMode.FitWidth);
		addTextTopBoarderContentRow(template, "loca_wound_data_therapy_covering_covering", "data_wound_data_therapy_covering_covering", PdfTextContent.ScaleMode.FitWidth);
		addTextTopBoarderContentRow(template, "loca_wound_data_therapy_fixing_products", "data_wound_data_therapy_fixing_products", PdfTextContent.ScaleMode.FitWidth);
		addTextTopBoarderContentRow(template, "loca_wound_data_therapy_rate", "data_wound_data_therapy_rate", PdfTextContent.ScaleMode.FitWidth);
	}
}
