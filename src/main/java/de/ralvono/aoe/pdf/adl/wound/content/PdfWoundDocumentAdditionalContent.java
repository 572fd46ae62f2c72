/*
 * Two-column table for the additional-information section of the wound document. A headline label
 * from a localized key goes in the 20% left column, and the additional text goes in the 80% right
 * column. No header or lines are drawn, only a 0.5 top border. The template can switch the value
 * cell to bold through getAdditionalTextBold.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

public class PdfWoundDocumentAdditionalContent
		extends AbstractPdfAdlTableContent<PdfWoundDocumentTemplate> {
	public PdfWoundDocumentAdditionalContent(PdfDocument document, String areaName) {
		super(document, areaName, createTableConfig());
	}

	protected static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();

		config.columnWidths = new float[] { 0.2F, 0.8F };
		config.showHeader = false;
		config.showLine = false;
		config.border = new PdfBorder(0.0F);
		// The border starts at zero on all sides and only the top is widened, so the top edge is
		// the only one drawn.
		config.border.setTopWidth(0.5F);
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.layoutWidth = PdfContent.Layout.MATCH_PARENT;
		// Changes the default padding object in place rather than replacing it.
		config.padding.setLeft(1.0F);
		config.padding.setTopBottom(0.5F);

		return config;
	}

	@Override
	public PdfTextContent.TextContentConfig createHeadlineConfig() {
		// Extends the base headline style to fill the cell and sit at the bottom edge.
		PdfTextContent.TextContentConfig config = super.createHeadlineConfig();
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Bottom;
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.layoutWidth = PdfContent.Layout.MATCH_PARENT;

		return config;
	}
	

	/**
	 * An overload taking an extra Boolean; it does not replace the base
	 * createContentConfig(ScaleMode) used elsewhere.
	 */
	protected PdfTextContent.TextContentConfig createContentConfig(PdfTextContent.ScaleMode scaleMode, Boolean additionalTextBold) {
		PdfTextContent.TextContentConfig config = super.createContentConfig(scaleMode);
		
		// Auto-unboxing the Boolean means a null value throws NullPointerException here.
		if (additionalTextBold) {
			config.fontName = "bold";
		}
		
		
		config.border = new PdfBorder(0.0F);
		// Top alignment makes multi-line text start at the top of its cell.
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Top;
		config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
		config.layoutWidth = PdfContent.Layout.MATCH_PARENT;

		return config;
	}

	@Override
	public void addData(PdfWoundDocumentTemplate template) {
		// These two cells fill exactly one row of the two-column table: the label on the left and
		// the value on the right.
		PdfTextContent personContent = new PdfTextContent(mDocument, mAreaName, createHeadlineConfig(), 
				template.getDataMapValue("loca_wound_data_additional"));
		addCell(personContent);

		PdfTextContent therapyContent = new PdfTextContent(mDocument, mAreaName,
				createContentConfig(PdfTextContent.ScaleMode.None, template.getAdditionalTextBold()),
				template.getDataMapValue("data_wound_data_additional"));
		addCell(therapyContent);
	}
}
