/*
 * Fills vertical space with a fixed height over the parent's width, and carries a weight that is
 * only stored and returned here. When split, it turns into a zero-height space in the first part
 * and leaves nothing for the second.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;

public class PdfSpaceContent extends PdfContent
{
	private float mWeight = 0;

	public PdfSpaceContent(PdfDocument document, String id, float spaceHeight)
	{
		super(document, id, createSpaceConfig(spaceHeight));

		mWeight = 0;
	}

	public PdfSpaceContent(PdfDocument document, String id, float spaceHeight, float weight)
	{
		super(document, id, createSpaceConfig(spaceHeight));

		mWeight = weight;
	}

	public PdfSpaceContent(PdfDocument document, String id, ContentConfig config)
	{
		super(document, id, config);

		mWeight = 0;
	}

	protected PdfSpaceContent(PdfSpaceContent prototype, ContentConfig config)
	{
		// The config is copied so the copy's layout stays separate from the prototype.
		super(prototype, new ContentConfig(config));

		mWeight = prototype.mWeight;
	}

	private static ContentConfig createSpaceConfig(float spaceHeight)
	{
		ContentConfig config = new ContentConfig();
		config.layoutWidth = Layout.MATCH_PARENT;
		config.layoutHeight = Layout.FIX_SIZE;
		config.fixSize.setHeight(spaceHeight);

		return config;
	}

	public float getWeight()
	{
		return mWeight;
	}

	@Override
	public PdfContent clone()
	{
		return new PdfSpaceContent(this, mConfig);
	}

	@Override
	public PdfContentSplit split(float maxWidth, float maxHeight)
	{
		// A split space is not carried over; only an empty space stays in the first part.
		return new PdfContentSplit(new PdfSpaceContent(mDocument, mAreaName, 0), null);
	}
}
