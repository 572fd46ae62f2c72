package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.util.PdfBorder;

/**
 * <Code>@link PdfWoundDocumentWoundDiscriptionFooterBoderContent</Code> 
 * class which is cell colum in the pdf document for bottom border.
 */
public class PdfWoundDocumentWoundDiscriptionFooterBoderContent extends PdfContent {
		
	/**
	 * Creates a new instance of
	 * <code>PdfWoundDocumentWoundDiscriptionFooterBoderContent</code>.
	 *
	 * @param document the document
	 * @param areaName the area name
	 */
	public PdfWoundDocumentWoundDiscriptionFooterBoderContent(PdfDocument document,
			String areaName) {
		super(document, areaName, createContentConfig());
		
	}


	/**
	 * Creates the content config.
	 *
	 * @return the content config
	 */
	private static ContentConfig createContentConfig() {
		ContentConfig config = new ContentConfig();

		// All widths start at 0 and only the bottom is set to 0.5. This content draws nothing but
		// a thin closing rule.
		config.border = new PdfBorder(0);
		config.border.setBottomWidth(0.5f);

		// Both dimensions match the parent, so the rule spans the full width of its container.
		config.layoutHeight = Layout.MATCH_PARENT;
		
		config.layoutWidth = Layout.MATCH_PARENT;

		return config;
	}


	
	@Override
	public PdfContentSplit split(float width, float height) {
		return null;
	}

	@Override
	public PdfContent clone() {
		return null;
	}

}
