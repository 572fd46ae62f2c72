/*
 * Holds an image, either as a PDFBox image object or as a JPEG file, and draws it into the box the
 * layout gives it, sized by the configured scale mode. measureContent sets mWidth and mHeight from
 * the layout modes; when a dimension wraps its content, it loads the image to read its pixel size.
 * renderContent then draws the held image, or decodes the file, draws it and drops it again. Sizes
 * are converted from pixels by convertImageSize before any scaling, and copies made by clone share
 * the file and image references.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfImageContent extends PdfContent
{
	/**
	 * FIT stretches the image to the whole box, ASPECT_FIT scales it uniformly up or down until
	 * one side touches the box, and CENTER only shrinks it when it is larger than the box; the
	 * last two centre the result.
	 */
	public static enum ScaleMode
	{
		FIT,
		CENTER,
		ASPECT_FIT
	}

	private File mImageFile;
	/**
	 * When set, this image is drawn and measured directly; otherwise it is only filled briefly
	 * from mImageFile and reset to null afterwards.
	 */
	private PDImageXObject mImage;

	public PdfImageContent(PdfDocument document, String id, ImageContentConfig config, File imageFile)
	{
		super(document, id, config);

		mImageFile = imageFile;
	}

	public PdfImageContent(PdfDocument document, String id, File imageFile)
	{
		this(document, id, new ImageContentConfig(), imageFile);
	}

	public PdfImageContent(PdfDocument document, String id)
	{
		this(document, id, new ImageContentConfig(), null);
	}

	protected PdfImageContent(PdfImageContent prototype, ImageContentConfig config)
	{
		// The config is copied so changes to the copy's layout do not reach the prototype, while
		// the file and image references are shared.
		super(prototype, new ImageContentConfig(config));

		mImageFile = prototype.mImageFile;
		mImage = prototype.mImage;
	}

	protected ImageContentConfig getImageContentConfig()
	{
		return (ImageContentConfig) mConfig;
	}

	public void setImageFile(File file)
	{
		mImageFile = file;
	}

	public File getImageFile()
	{
		return mImageFile;
	}

	public void setImage(PDImageXObject image)
	{
		mImage = image;
	}

	public PDImageXObject getImage()
	{
		return mImage;
	}

	@Override
	public void renderContent(float left, float bottom, float width, float height, PDPageContentStream contentStream) throws IOException
	{
		super.renderContent(left, bottom, width, height, contentStream);

		// With neither an image nor a file set, only the base class output is drawn.
		if (mImage != null || mImageFile != null)
		{
			ImageContentConfig config = getImageContentConfig();

			if (mImage != null)
			{
				if (config.scaleMode.equals(ScaleMode.FIT))
				{
					contentStream.drawImage(mImage, left, bottom, width, height);
				}
				else if (config.scaleMode.equals(ScaleMode.ASPECT_FIT))
				{
					// Example: a 144 x 72 px image becomes 50.8 x 25.4; in a 100 x 100 box the
					// factor is min(1.968, 3.937) = 1.968, giving 100 x 50 drawn 25 above the box
					// bottom.
					float imageHeight = convertImageSize(mImage.getHeight());
					float imageWidth = convertImageSize(mImage.getWidth());

					float scaleFactor = scaleFactor(imageWidth, width, imageHeight, height, true);

					imageHeight *= scaleFactor;
					imageWidth *= scaleFactor;

					left += (width - imageWidth) * 0.5f;
					bottom += (height - imageHeight) * 0.5f;

					contentStream.drawImage(mImage, left, bottom, imageWidth, imageHeight);
				}
				else    // center
				{
					float imageHeight = convertImageSize(mImage.getHeight());
					float imageWidth = convertImageSize(mImage.getWidth());
					// Without fill-up the same 50.8 x 25.4 image keeps factor 1 in a 100 x 100 box
					// and is offset by 24.6 and 37.3.
					float scaleFactor = scaleFactor(imageWidth, width, imageHeight, height, false);

					imageHeight *= scaleFactor;
					imageWidth *= scaleFactor;

					left += (width - imageWidth) * 0.5f;
					bottom += (height - imageHeight) * 0.5f;

					contentStream.drawImage(mImage, left, bottom, imageWidth, imageHeight);
				}
			}
			else if (mImageFile != null)
			{
				FileInputStream fis = new FileInputStream(mImageFile);
				try
				{
					// The file is decoded with the JPEG factory into the document on every render,
					// and the stream is closed even when decoding throws.
					mImage = JPEGFactory.createFromStream(mDocument.getDocument(), fis);
				}
				finally
				{
					fis.close();
				}

				if (config.scaleMode.equals(ScaleMode.FIT))
				{
					contentStream.drawImage(mImage, left, bottom, width, height);
				}
				else if (config.scaleMode.equals(ScaleMode.ASPECT_FIT))
				{
					float imageHeight = convertImageSize(mImage.getHeight());
					float imageWidth = convertImageSize(mImage.getWidth());

					float scaleFactor = scaleFactor(imageWidth, width, imageHeight, height, true);

					imageHeight *= scaleFactor;
					imageWidth *= scaleFactor;

					left += (width - imageWidth) * 0.5f;
					bottom += (height - imageHeight) * 0.5f;

					contentStream.drawImage(mImage, left, bottom, imageWidth, imageHeight);
				}
				else    // center
				{
					float imageHeight = convertImageSize(mImage.getHeight());
					float imageWidth = convertImageSize(mImage.getWidth());
					float scaleFactor = scaleFactor(imageWidth, width, imageHeight, height, false);

					imageHeight *= scaleFactor;
					imageWidth *= scaleFactor;

					left += (width - imageWidth) * 0.5f;
					bottom += (height - imageHeight) * 0.5f;

					contentStream.drawImage(mImage, left, bottom, imageWidth, imageHeight);
				}

				// free image
				mImage = null;

				if (fis != null)
				{
					fis.close();
				}
			}
		}
	}

	/**
	 * Returns the smaller of the two box-to-image ratios so both sides fit; without allowFillUp it
	 * does so only when one side exceeds the box, and returns 1 otherwise, so images are never
	 * enlarged.
	 */
	private float scaleFactor(float imageWidth, float width, float imageHeight, float height, boolean allowFillUp)
	{
		if (allowFillUp || imageWidth > width || imageHeight > height)
		{
			float factorW = width / imageWidth;
			float factorH = height / imageHeight;
			return java.lang.Math.min(factorW, factorH);
		}

		return 1.0f;
	}

	private float scaleFactor(float value, float maxValue)
	{
		return maxValue / value;
	}

	/**
	 * Treats each pixel as 1/72 inch and returns millimetres, so 144 px gives 144 / 72 * 25.4 =
	 * 50.8.
	 */
	private float convertImageSize(int n)
	{
		return ((float) n) / 72 * 25.4f;
	}

	@Override
	public void measureContent(float width, float height)
	{
		// Match-parent and fixed-size combinations need no image; only when a dimension wraps its
		// content is the image, or the decoded file, consulted.
		if (isWidthMatchParent() && isHeightMatchParent())
		{
			mWidth = width;
			mHeight = height;
		}
		else if (isWidthFixSize() && isHeightFixSize())
		{
			mWidth = mConfig.fixSize.getWidth();
			mHeight = mConfig.fixSize.getHeight();
		}
		else if (isWidthMatchParent() && isHeightFixSize())
		{
			mWidth = width;
			mHeight = mConfig.fixSize.getHeight();
		}
		else if (isWidthFixSize() && isHeightMatchParent())
		{
			mWidth = mConfig.fixSize.getWidth();
			mHeight = height;
		}
		else if (mImage != null)
		{
			defineWidthAndHeight(mImage, width, height);
		}
		else if (mImageFile != null)
		{
			try
			{
				FileInputStream fis = new FileInputStream(mImageFile);
				try
				{
					mImage = JPEGFactory.createFromStream(mDocument.getDocument(), fis);
				}
				finally
				{
					fis.close();
				}

				defineWidthAndHeight(mImage, width, height);

				// free image
				mImage = null;
			}
			catch (IOException e)
			{
				// On a read error the size fields keep their previous values.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds padding to the scaled image size in each wrapped dimension, while the other dimension
	 * comes from the fixed size or the available space.
	 */
	private void defineWidthAndHeight(PDImageXObject image, float maxWidth, float maxHeight)
	{
		if (isWidthWrapContent() && isHeightWrapContent())
		{
			mWidth = convertImageSize(image.getWidth()) + mConfig.padding.getWidthPadding();
			mHeight = convertImageSize(image.getHeight()) + mConfig.padding.getHeightPadding();
		}
		else if (isHeightWrapContent())
		{
			if (isWidthFixSize())
			{
				mWidth = mConfig.fixSize.getWidth();
			}
			else
			{
				mWidth = maxWidth;
			}

			float imageHeight = convertImageSize(image.getHeight());
			// Passing imageHeight as its own limit means only the width can trigger scaling: a
			// 50.8 mm wide image in 25.4 mm gets factor 0.5 and a height of half its own.
			float factor = scaleFactor(convertImageSize(image.getWidth()), mWidth, imageHeight, imageHeight, false);
			mHeight = imageHeight * factor + mConfig.padding.getHeightPadding();
		}
		else
		{
			if (isHeightFixSize())
			{
				mHeight = mConfig.fixSize.getHeight();
			}
			else
			{
				mHeight = maxHeight;
			}

			float imageHeight = convertImageSize(image.getHeight());
			float imageWidth = convertImageSize(image.getWidth());
			// Likewise only the height can shrink the image here; the width follows with the same
			// factor.
			float factor = scaleFactor(imageWidth, imageWidth, imageHeight, mHeight, false);
			mWidth = imageWidth * factor + mConfig.padding.getWidthPadding();
		}
	}

	@Override
	public PdfContent clone()
	{
		return new PdfImageContent(this, getImageContentConfig());
	}

	@Override
	public PdfContentSplit split(float maxWidth, float maxHeight)
	{
		PdfContentSplit result = super.split(maxWidth, maxHeight);

		if (result == null)
		{
			// A match-parent, fixed-height image that fits the remaining height goes into the
			// first part; in every other case a copy goes into the second part.
			if (isWidthMatchParent() && isHeightFixSize() && maxHeight >= mHeight)
			{
				result = new PdfContentSplit(clone(), null);
			}
			else
			{
				result = new PdfContentSplit(null, clone());
			}
		}

		return result;
	}

	public static class ImageContentConfig extends ContentConfig
	{
		/**
		 * CENTER unless set otherwise.
		 */
		public ScaleMode scaleMode = ScaleMode.CENTER;

		public ImageContentConfig()
		{
		}

		public ImageContentConfig(ImageContentConfig prototype)
		{
			super(prototype);

			scaleMode = prototype.scaleMode;
		}
	}
}
