/*
 * Draws a signature box: an optional text label at the bottom, an optional horizontal line just
 * above it, and the recorded signature path scaled into the space left above the line. render lays
 * out the label inside the padding, while renderContent subtracts the label and line heights
 * before calling renderSignature. Points are given with y growing downward and are flipped into
 * PDF coordinates. A signature is never split: split always returns a null first part and a copy
 * as the second.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfPage;
import de.ralvono.aoe.pdf.content.PdfTextContent.TextContentConfig;
import de.ralvono.aoe.pdf.util.PdfColor;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class PdfSignatureContent extends PdfContent
{
	PdfTextContent mSignatureText;
	private List<PdfDrawPoint> mSignature;

	public PdfSignatureContent(PdfDocument document, String id, SignatureContentConfig config, List<PdfDrawPoint> signature)
	{
		super(document, id, config);

		if (config.signatureLabel != null)
		{
			// The label exists only when signatureLabel is set and is laid out with the
			// signatureTextContent config.
			mSignatureText = new PdfTextContent(document, id, config.signatureTextContent, config.signatureLabel);
		}

		mSignature = signature;
	}

	protected PdfSignatureContent(PdfSignatureContent prototype, SignatureContentConfig config)
	{
		super(prototype, new SignatureContentConfig(config));

		if (prototype.mSignature != null)
		{
			// The point list is copied so the clone can be changed on its own, while the points
			// themselves are shared.
			mSignature = new ArrayList<>();
			mSignature.addAll(prototype.mSignature);
		}

		mSignatureText = prototype.mSignatureText != null ? (PdfTextContent) prototype.mSignatureText.clone() : null;
	}

	private SignatureContentConfig getSignatureContentConfig()
	{
		return (SignatureContentConfig) mConfig;
	}

	@Override
	public void render(PdfPage page, float left, float bottom, float width, float height)
	{
		super.render(page, left, bottom, width, height);

		if (mSignatureText != null)
		{
			// The label is measured to the padded area and drawn at the padded bottom-left with
			// its own measured height.
			mSignatureText.measureContent(width - mConfig.padding.getWidthPadding(), height - mConfig.padding.getHeightPadding());
			mSignatureText.render(page, left + mConfig.padding.getLeft(),bottom + mConfig.padding.getBottom(),width - mConfig.padding.getWidthPadding(), mSignatureText.getHeight());
		}
	}

	@Override
	public void renderContent(float left, float bottom, float width, float height, PDPageContentStream contentStream) throws IOException
	{
		super.renderContent(left, bottom, width, height, contentStream);

		SignatureContentConfig config = getSignatureContentConfig();

		float labelHeight = 0;
		float lineHeight = height;

		if (mSignatureText != null)
		{
			mSignatureText.measureContent(width, height);
			labelHeight = mSignatureText.getHeight();
			lineHeight -= labelHeight;
		}

		if (config.showLine)
		{
			// The line's width is taken from the signature's height, and the line is stroked
			// through its own centre, so it sits directly on top of the label.
			lineHeight -= config.lineWidth;

			contentStream.setLineWidth(config.lineWidth);
			contentStream.setStrokingColor(config.lineColor.red, config.lineColor.green, config.lineColor.blue);

			contentStream.moveTo(left, bottom + labelHeight + config.lineWidth * 0.5f);
			contentStream.lineTo(left + width, bottom + labelHeight + config.lineWidth * 0.5f);
			contentStream.stroke();

			// Resets width 1 and black so the following signature strokes are drawn with them.
			contentStream.setLineWidth(1);
			contentStream.setStrokingColor(0, 0, 0);
		}

		// The signature area starts above the label and line and reaches the top of the box.
		renderSignature(left, bottom + (height - lineHeight), width, lineHeight, contentStream);
	}

	public void renderSignature(float left, float bottom, float width, float height, PDPageContentStream contentStream) throws IOException
	{
		if (mSignature != null && mSignature.size() > 0)
		{
			float signatureHeight = 0;
			float signatureWidth = 0;
			for (PdfDrawPoint point : mSignature)
			{
				// The largest x and y define the signature's extent; the origin is taken as zero,
				// not as the smallest coordinate.
				signatureHeight = Math.max(point.getY(), signatureHeight);
				signatureWidth = Math.max(point.getX(), signatureWidth);
			}

			// scale the signature uniformly into the available area
			float factor = Math.min(width / signatureWidth, height / signatureHeight);

			for (PdfDrawPoint point : mSignature)
			{
				float x = left + (point.getX() * factor);
				// The point's y counts down from the top of the area, so it is subtracted from the
				// area's top edge.
				float y = bottom + (height - (point.getY() * factor));
				// Move points start a new stroke segment and all other points extend it; one
				// stroke call draws the whole path.
				if (point.getType().equals(PdfDrawPoint.PointType.Move))
				{
					contentStream.moveTo(x,y);
				}
				else
				{
					contentStream.lineTo(x, y);
				}
			}

			contentStream.stroke();
		}
	}

	@Override
	public PdfContent clone()
	{
		return new PdfSignatureContent(this, getSignatureContentConfig());
	}

	@Override
	public PdfContentSplit split(float maxWidth, float maxHeight)
	{
		return new PdfContentSplit(null, clone());
	}

	public static class SignatureContentConfig extends ContentConfig
	{
		public TextContentConfig signatureTextContent = null;

		public boolean showLine = true;
		public String signatureLabel = null;
		public PdfColor lineColor = new PdfColor();
		public float lineWidth = 1f;

		public SignatureContentConfig()
		{
			// By default the box is 50 units high and as wide as its parent, with a line of width
			// 1.
			layoutHeight = Layout.FIX_SIZE;
			layoutWidth = Layout.MATCH_PARENT;
			fixSize.setHeight(50f);
		}

		public SignatureContentConfig(SignatureContentConfig prototype)
		{
			super(prototype);

			// The text config and colour are copied, not shared, while the label string is reused.
			signatureTextContent = prototype.signatureTextContent != null ? new TextContentConfig(prototype.signatureTextContent) : null;
			lineColor = prototype.lineColor.clone();
			lineWidth = prototype.lineWidth;
			showLine = prototype.showLine;

			signatureLabel = prototype.signatureLabel;
		}
	}
}
