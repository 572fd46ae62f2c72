/*
 * Empty rectangular content, used as a block of space with a set height. The height constructor
 * makes a full-width, fixed-height config. split cuts such a block at the available height. If the
 * block fits, it is returned whole; otherwise a part of exactly the available height is returned
 * along with a rest holding the remainder. Content whose height layout is anything other than
 * FIX_SIZE cannot be split and throws.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;

public class PdfBlockContent extends PdfContent {
	public PdfBlockContent(PdfDocument document, String name, float height) {
		super(document, name, createSpaceConfig(height));
	}

	public PdfBlockContent(PdfDocument document, String name, ContentConfig config) {
		super(document, name, config);
	}

	protected PdfBlockContent(PdfBlockContent content, ContentConfig config) {
		// Copies the config, so a clone and its source never share one config object.
		super(content, new ContentConfig(config));
	}

	private static ContentConfig createSpaceConfig(float height) {
		ContentConfig config = new ContentConfig();

		config.layoutWidth = Layout.MATCH_PARENT;
		config.layoutHeight = Layout.FIX_SIZE;
		config.fixSize.setHeight(height);

		return config;
	}

	@Override
	public PdfContent clone() {
		return new PdfBlockContent(this, mConfig);
	}

	@Override
	public PdfContentSplit split(float width, float height) {
		// The base class handles AVOID first and returns the whole block as the rest. Only a null
		// result leads to the height-based split below.
		PdfContentSplit split = super.split(width, height);
		if (split == null) {
			if (!mConfig.layoutHeight.equals(Layout.FIX_SIZE))
				throw new IllegalArgumentException("Split of PDFBlockContent only support fixSize height!");
			float thisHeight = mConfig.fixSize.getHeight();
			// Example: a block 30 high with 20 available gives parts of 20 and 10. With 30 or more
			// available, the whole block fits and the rest is null.
			if (height >= thisHeight)
				split = new PdfContentSplit(clone(), null);
			else {
				// Each part gets its own config copy, so setting one height leaves the other part
				// and this block unchanged.
				ContentConfig configSplit = new ContentConfig(mConfig);
				configSplit.fixSize.setHeight(height);

				ContentConfig configRest = new ContentConfig(mConfig);
				configRest.fixSize.setHeight(thisHeight - height);

				split = new PdfContentSplit(new PdfBlockContent(mDocument, mAreaName, configSplit), new PdfBlockContent(mDocument, mAreaName, configRest));
			}
		}

		return split;
	}
}
