/*
 * Marks a point in the content flow with a content that takes no space: its size is fixed at 0 x 0
 * and split returns null.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;

public class PdfNewPageContent extends PdfContent
{
	public PdfNewPageContent(PdfDocument document, String areaName)
	{
		super(document, areaName, createConfig());
	}

	private static ContentConfig createConfig()
	{
		ContentConfig config = new ContentConfig();

		config.layoutWidth = Layout.FIX_SIZE;
		config.layoutHeight = Layout.FIX_SIZE;
		config.fixSize.setHeight(0);
		config.fixSize.setWidth(0);

		return config;
	}

	@Override
	public PdfContent clone()
	{
		// A copy is rebuilt from the document and area name alone, since the config is always the
		// same.
		return new PdfNewPageContent(mDocument, mAreaName);
	}

	@Override
	public PdfContentSplit split(float maxWidth, float maxHeight)
	{
		return null;
	}
}
