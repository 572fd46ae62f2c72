/*
 * Lays out a block of text inside a named area of a PDF document using PDFBox. It measures the
 * block's size, wraps lines to a width, can shrink the font to fit, draws the aligned lines into a
 * content stream, and can divide the text between a box and a rest. measureContent picks width and
 * height from the size modes of the config, and its height paths wrap the text through
 * splitStringByWidth, the single word-wrapping routine that renderContent and split also call. The
 * shared state is the text in mText and the base class config, read here as a TextContentConfig;
 * measureContent writes mWidth and mHeight. renderContent and split work out their font size and
 * lines themselves instead of reusing measured values.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfUtils;
import de.ralvono.aoe.pdf.util.PdfColor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

public class PdfTextContent extends PdfContent {
	public static final String TAG = "PdfTextContent";

	/**
	 * Absolute minimal fontsize
	 */
	private static final float MIN_FONT_SIZE = 5;

	/**
	 * None keeps fontSize. FitWidth lowers it until the wrapped lines fit a height. FitSize also
	 * lowers it until the widest unwrapped line, plus padding, fits the width.
	 */
	public static enum ScaleMode {
		None, FitSize, FitWidth
	}

	public static enum Alignment {
		Left, Right, Center
	}

	public static enum VerticalAligment {
		Top, Bottom, Center
	}

	/**
	 * Settings read by a text content. The no-argument constructor gives 12 point text in the font
	 * named default, left and top aligned, with no extra spacing, no scaling and position
	 * correction on.
	 */
	public static class TextContentConfig extends ContentConfig {
		public TextContentConfig() {
			fontName = "default";
			fontSize = 12;
			lineSpacing = 0;
			textColor = new PdfColor();
			textAlignment = Alignment.Left;
			scaleMode = ScaleMode.None;
			minFontSize = MIN_FONT_SIZE;
			correctPosition = true;
			textVerticalAligment = VerticalAligment.Top;
		}

		/**
		 * Copies every field; the color is cloned so that changing the copy's color leaves the
		 * source untouched, while the enum values can be shared as they are.
		 */
		public TextContentConfig(TextContentConfig config) {
			super(config);
			fontName = new String(config.fontName);
			fontSize = config.fontSize;
			lineSpacing = config.lineSpacing;
			textColor = config.textColor.clone();
			textAlignment = config.textAlignment;
			textVerticalAligment = config.textVerticalAligment;
			correctPosition = config.correctPosition;
			scaleMode = config.scaleMode;
			minFontSize = config.minFontSize;
		}

		/** name of font */
		public String fontName;

		/** font size */
		public float fontSize;

		/** spezifisches linespacing */
		public float lineSpacing;

		/** Farbe */
		public PdfColor textColor;

		/** horizontale Ausrichtung */
		public Alignment textAlignment;

		/** vertikale Ausrichtung */
		public VerticalAligment textVerticalAligment;

		/** Scalemode */
		public ScaleMode scaleMode;

		/** if true, the text position will be corrected by a font size dependent offset */
		public boolean correctPosition;

		/**
		 * Floor for the scale loops: once shrinking reaches or passes this size it stops here,
		 * even if the text still overflows.
		 */
		public float minFontSize;
	}

	/**
	 * Never null, since setText maps null to an empty string and replaces tabs first.
	 */
	private String mText;

	public PdfTextContent(PdfDocument doc, String areaName, TextContentConfig config, String text) {
		super(doc, areaName, config);
		setText(text);
	}

	/**
	 * Used by clone: the config goes through the copy constructor so the clone's settings can
	 * change independently; the immutable text string is simply shared.
	 */
	protected PdfTextContent(PdfTextContent content, TextContentConfig config) {
		super(content, new TextContentConfig(config));
		mText = content.mText;
	}

	private TextContentConfig getTextContentConfig() {
		// The constructors only take TextContentConfig, so this cast holds for the config stored
		// there.
		return (TextContentConfig) mConfig;
	}

	private PDFont getPDFont() {
		return mDocument.getFont(getTextContentConfig().fontName);
	}

	private float calculateLineHeight() {
		return calculateLineHeightWithFontSize(getTextContentConfig().fontSize);
	}

	private float calculateLineHeightWithFontSize(float fontSize) {
		// The font bounding box is in units of 1/1000 of the font size, so a box height of 1200 at
		// size 10 gives a line height of 12.
		return getPDFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0f * fontSize;
	}

	/**
	 * Chooses the size from the width and height modes, checked in this order; a mix that reaches
	 * the final branch takes the box width and gets its height by wrapping.
	 */
	@Override
	public void measureContent(float boxWidth, float boxHeight) {
		float lineHeight = calculateLineHeight();

		float configFontSize = getTextContentConfig().fontSize;
		float minFontSize = getTextContentConfig().minFontSize;

		if (isWidthMatchParent() && isHeightMatchParent()) {

			mWidth = boxWidth;
			mHeight = boxHeight;

			if (isScaleModeFitWidth()) {
				throw new IllegalArgumentException("scale mode => FitWidth not allowed for matchparent width and matchparent height");
			}
		} else if (isWidthWrapContent() && isHeightWrapContent()) {

			if (hasScaleMode()) {
				throw new IllegalArgumentException("scale mode not allowed for width and height wrapcontent");
			}

			// Wrap content measures the unwrapped text: the width of the widest line and one line
			// per newline, both plus padding, so nothing is wrapped here.
			mWidth = calculateNeededWidth(configFontSize);
			mHeight = calculateNeededHeight(lineHeight);

		} else if (isWidthFixSize() && isHeightFixSize()) {
			mWidth = mConfig.fixSize.getWidth();
			mHeight = mConfig.fixSize.getHeight();

			if (isScaleModeFitWidth()) {
				throw new IllegalArgumentException("scale mode => FitWidth not allowed for fixsize width and fixsize height");
			}
		} else if (isWidthFixSize()) {
			mWidth = mConfig.fixSize.getWidth();

			// With a fixed width the height follows from wrapping the text into that width.
			mHeight = measureHeightByGivenWidth(mWidth, lineHeight, configFontSize, minFontSize);
		} else if (isHeightFixSize()) {
			throw new IllegalArgumentException("fix size is not supported for height");

		} else if (isWidthWrapContent()) {
			throw new IllegalArgumentException("wrap_content is not supported for width");

		} else {
			// default: width takes the given box width, height is measured
			mWidth = boxWidth;

			mHeight = measureHeightByGivenWidth(mWidth, lineHeight, configFontSize, minFontSize);
		}
	}

	/**
	 * Without a scale mode the height is the wrapped line count times the spaced line height, plus
	 * padding. With FitWidth, lineHeight is passed on as the target height, so the font shrinks
	 * until the wrapped text fits within one line height or reaches minFontSize, and the height is
	 * then measured at that size.
	 */
	private float measureHeightByGivenWidth(float width, float lineHeight, float configFontSize, float minFontSize) {
		if (hasScaleMode()) {
			if (isScaleModeFitWidth()) {
				try {
					return calculateScaleModeHeight(width, lineHeight, configFontSize, minFontSize);
				} catch (IOException e) {
					// If measuring fails, one spaced line plus padding is assumed.
					return calculateSingleLineHeight(lineHeight);
				}
			} else if (isScaleModeFitSize()) {
				// will not work, because you can´t measure the content
				throw new IllegalArgumentException("scale mode => FitSize not allowed for height wrapcontent");
			}
		} else {
			try {
				return calculateHeightWithWidth(width, lineHeight, configFontSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when measuring fails without a scale mode, which leaves the content with a
		// height of 0.
		return 0;
	}

	/**
	 * calculate the necessary width including padding
	 */
	private float calculateNeededWidth(float fontSize) {
		// Widest of the newline-separated lines at the given size, without wrapping.
		float maxWidth = 0;
		String[] lines = PdfUtils.splitText(mText);

		for (String line : lines) {
			try {
				float currentWidth = calculcateStringWidth(line, fontSize);
				if (currentWidth > maxWidth) {
					maxWidth = currentWidth;
				}
			} catch (IOException e) {
				e.printStackTrace();
				mWidth = 0;
			}
		}

		return maxWidth + mConfig.padding.getWidthPadding();
	}

	private float calculateNeededHeight(float lineHeight) {
		return calculateNeededHeightWithoutPadding(lineHeight) + mConfig.padding.getHeightPadding();
	}

	/**
	 * Counts newline characters, so "a\nb" is two lines and an empty text still counts as one.
	 */
	private float calculateNeededHeightWithoutPadding(float lineHeight) {
		int lineNumber = 1;

		for (int i = 0; i < mText.length(); i++) {
			char c = mText.charAt(i);

			if (c == '\n') {
				lineNumber++;
			}
		}

		return lineNumber * getLineHeightWithSpacing(lineHeight);
	}

	/**
	 * ermittelt die Breite des gegebenen Strings
	 * 
	 * @param text
	 *            der String
	 * @param fontSize
	 *            die Schriftgröße
	 * @return Breite des Strings
	 * @exception IOException
	 *                Wenn der String nicht vermessen werden kann
	 */
	private float calculcateStringWidth(String text, float fontSize) throws IOException {
		// getStringWidth reports 1/1000 units, so a value of 5000 at size 12 gives a width of 60.
		return getPDFont().getStringWidth(text) / 1000 * fontSize;
	}

	/**
	 * Splits the text into lines that fit into the given width
	 * 
	 * @param width
	 *            available width
	 * @param fontSize
	 *            font size used for measuring
	 * @return List of splitted Text
	 * @exception IOException
	 *                Wenn der String nicht vermessen werden kann
	 */
	private List<String> splitStringByWidth(float width, float fontSize) throws IOException {
		// Greedy word wrap per newline-separated line. Lines that fit are kept as they are; longer
		// ones are split at runs of whitespace and rebuilt with single spaces, and a word too wide
		// for any line is broken by characters. Example with width 50, words 20 wide and a space 5
		// wide: "aa bb cc" gives "aa bb" at 45, then "cc".
		List<String> result = new ArrayList<String>();

		String[] lines = PdfUtils.splitText(mText);

		for (String line : lines) {
			try {
				float currentWidth = calculcateStringWidth(line, fontSize);

				if (currentWidth > width) {
					// split line
					float currentLineLength = 0;
					StringBuffer stringBuffer = new StringBuffer();

					String[] splittedWords = line.split("\\s+");

					for (int index = 0, length = splittedWords.length; index < length; index++) {
						// The space is measured together with the word, so it only counts when the
						// word joins a non-empty line.
						String word = (stringBuffer.length() > 0 ? " " : "") + splittedWords[index];
						float lengthOfWord = calculcateStringWidth(word, fontSize);

						if (currentLineLength + lengthOfWord <= width) {
							// has space
							currentLineLength += lengthOfWord;
							stringBuffer.append(word);
						} else {
							// has no space but one word needs more space as
							// possible
							if (lengthOfWord >= width) {
								// => split text by characters

								for (int i = 0, max = word.length(); i < max; i++) {
									String character = String.valueOf(word.charAt(i));
									float characterLength = calculcateStringWidth(character, fontSize);

									if (currentLineLength + characterLength <= width) {
										currentLineLength += characterLength;
										stringBuffer.append(character);
									} else {
										result.add(stringBuffer.toString());
										stringBuffer.setLength(0);
										stringBuffer.append(character);
										currentLineLength = characterLength;
									}
								}
							} else {
								// normal behavior if one word needs not more
								// space as possible

								result.add(stringBuffer.toString());

								stringBuffer.setLength(0);
								// This branch needs currentLineLength above zero, so the buffer
								// already held text and word begins with the added space, which is
								// dropped before it opens the new line.
								word = word.substring(1);
								stringBuffer.append(word);

								currentLineLength = calculcateStringWidth(word, fontSize);
							}
						}
					}

					// Flushes the last partial line of a wrapped input line.
					if (stringBuffer.length() > 0) {
						result.add(stringBuffer.toString());
					}
				} else {
					result.add(line);
				}
			} catch (IOException e) {
				// If measuring fails, the error is passed on to the caller.
				e.printStackTrace();
				throw e;
			}
		}

		return result;
	}

	private float calculateHeightWithWidth(float width, float lineHeight, float fontSize) throws IOException {
		return calculateHeightWithWidthWithoutPadding(width, lineHeight, fontSize) + mConfig.padding.getHeightPadding();
	}

	private float calculateHeightWithWidthWithoutPadding(float width, float lineHeight, float fontSize) throws IOException {
		// Wrapping uses the width inside the horizontal padding.
		float r = width - mConfig.padding.getWidthPadding();

		List<String> lines = splitStringByWidth(r, fontSize);

		float newHeight = lines.size() * getLineHeightWithSpacing(lineHeight);
		return newHeight;
	}

	private float calculateSingleLineHeight(float lineHeight) {
		return getLineHeightWithSpacing(lineHeight) + mConfig.padding.getHeightPadding();
	}

	private float getLineHeightWithSpacing(float lineHeight) {
		return getTextContentConfig().lineSpacing + lineHeight;
	}

	/**
	 * With correctPosition on, these three raise the first baseline by a share of the font size
	 * that depends on vertical alignment: at size 12, top adds 6, center 4.5 and bottom 3.75; with
	 * it off they add 0.
	 */
	private float fixTopPosition(float fontSize) {
		return getTextContentConfig().correctPosition ? 0.5f * fontSize : 0;
	}

	private float fixCenterPosition(float fontSize) {
		// todo: wie kommt es zu diesem Wert?
		return getTextContentConfig().correctPosition ? 0.375f * fontSize : 0;
	}

	private float fixBottomPosition(float fontSize) {
		return getTextContentConfig().correctPosition ? 0.3125f * fontSize : 0;
	}

	/**
	 * FitWidth honours only the height; FitSize takes the smaller of the size that fits the height
	 * and the size that fits the width, so both limits hold unless minFontSize is reached.
	 */
	private float getScaleModeFontSize(float width, float height) throws IOException {
		float configFontSize = getTextContentConfig().fontSize;
		float minFontSize = getTextContentConfig().minFontSize;

		float scaledFontSize;

		if (isScaleModeFitWidth()) {
			scaledFontSize = getScaleModeHeightFontSize(width, height, configFontSize, minFontSize);
		} else {

			// ensure that inner is in height range
			float heightFontSize = getScaleModeHeightFontSize(width, height, configFontSize, minFontSize);

			// ensure that inner is in width range
			float maxFontSizeForWidth = getScaleModeWidthFontSize(width, height, configFontSize, minFontSize);

			if (heightFontSize < maxFontSizeForWidth) {
				scaledFontSize = heightFontSize;
			} else {
				scaledFontSize = maxFontSizeForWidth;
			}
		}

		return scaledFontSize;
	}

	/**
	 * Steps down from the configured size by 0.1 and rewraps each time until the wrapped lines fit
	 * the height; from 12 down to a floor of 5 this can take about 70 rewraps. A text that never
	 * fits gets minFontSize.
	 */
	private float getScaleModeHeightFontSize(float width, float height, float configFontSize, float minFontSize) throws IOException {
		float scaledFontSize = configFontSize;

		float lineHeight = calculateLineHeightWithFontSize(scaledFontSize);

		float currentHeight = calculateHeightWithWidthWithoutPadding(width, lineHeight, scaledFontSize);

		while (currentHeight > height) {
			scaledFontSize -= 0.1;

			if (scaledFontSize <= minFontSize) {
				scaledFontSize = minFontSize;
				break;
			} else {
				lineHeight = calculateLineHeightWithFontSize(scaledFontSize);

				currentHeight = calculateHeightWithWidthWithoutPadding(width, lineHeight, scaledFontSize);
			}
		}

		return scaledFontSize;
	}

	/**
	 * Height, padding included, of the text wrapped at the font size found for the given target
	 * height.
	 */
	private float calculateScaleModeHeight(float width, float height, float configFontSize, float minFontSize) throws IOException {
		// ensure that text is in range
		float scaledFontSize = getScaleModeHeightFontSize(width, height, configFontSize, minFontSize);

		float lineHeight = calculateLineHeightWithFontSize(scaledFontSize);

		float currentHeight = calculateHeightWithWidthWithoutPadding(width, lineHeight, scaledFontSize);
		return currentHeight + mConfig.padding.getHeightPadding();
	}

	private float getScaleModeWidthFontSize(float width, float height, float configFontSize, float minFontSize) throws IOException {
		float scaledFontSize = configFontSize;

		// calculateNeededWidth adds horizontal padding, so the padded width of the widest line is
		// what gets compared with width.
		float currentWidth = calculateNeededWidth(scaledFontSize);

		while (currentWidth > width) {
			scaledFontSize -= 0.1;

			if (scaledFontSize <= minFontSize) {
				scaledFontSize = minFontSize;
				break;
			} else {

				currentWidth = calculateNeededWidth(scaledFontSize);
			}
		}

		return scaledFontSize;
	}

	@Override
	public void renderContent(float left, float bottom, float width, float height, PDPageContentStream contentStream) throws IOException {
		// The given width and height are used as the text area directly; font size and wrapped
		// lines are recomputed from them and can differ from those used by measureContent.
		super.renderContent(left, bottom, width, height, contentStream);

		float textWidth, textHeight;

		textWidth = width;
		textHeight = height;

		float scaledFontSize = getTextContentConfig().fontSize;

		if (hasScaleMode()) {
			scaledFontSize = getScaleModeFontSize(textWidth, textHeight);
		}

		float lineHeight = calculateLineHeightWithFontSize(scaledFontSize);

		List<String> lines = splitStringByWidth(textWidth, scaledFontSize);

		TextContentConfig config = getTextContentConfig();

		// The fill color applies to the glyphs, so it is set before the text object starts.
		contentStream.setNonStrokingColor(config.textColor.red, config.textColor.green, config.textColor.blue);

		contentStream.beginText();

		// Height of the whole block, used for vertical placement.
		float neededHeight = getLineHeightWithSpacing(lineHeight) * lines.size();

		float currentHeightOffset;

		// Each branch yields the baseline of the first line: Center leaves half the free height
		// below the block, and Bottom sets the block's bottom on bottom. Example for Top with
		// bottom 100, height 50, line height 12, no spacing and size 10: 100 + 50 - 12 + 5 = 143.
		if (config.textVerticalAligment.equals(VerticalAligment.Center)) {
			currentHeightOffset = bottom + (textHeight - neededHeight) * 0.5f + neededHeight - getLineHeightWithSpacing(lineHeight) + fixCenterPosition(scaledFontSize);
		} else if (config.textVerticalAligment.equals(VerticalAligment.Top)) {
			currentHeightOffset = bottom + textHeight - getLineHeightWithSpacing(lineHeight) + fixTopPosition(scaledFontSize);
		} else {
			currentHeightOffset = bottom + neededHeight - getLineHeightWithSpacing(lineHeight) + fixBottomPosition(scaledFontSize);
		}

		// start one line above, each line below moves down first
		currentHeightOffset += getLineHeightWithSpacing(lineHeight);

		// In a fresh text object this first offset is absolute, placing the origin at x = left,
		// one line above the first baseline.
		contentStream.newLineAtOffset(left, currentHeightOffset);

		contentStream.setFont(getPDFont(), scaledFontSize);

		float lastMoveStep = 0;

		for (String line : lines) {

			float currentHorizontalOffset = 0;

			// Left keeps offset 0, Center puts half the free width before the line and Right all
			// of it; a 30 wide line in a width of 100 gets 35 or 70.
			if (!config.textAlignment.equals(Alignment.Left)) {
				// only needed for anything else as left aligment

				float currentWidth = calculcateStringWidth(line, scaledFontSize);

				if (config.textAlignment.equals(Alignment.Center)) {
					currentHorizontalOffset = (textWidth - currentWidth) * 0.5f;
				} else {
					currentHorizontalOffset = textWidth - currentWidth;
				}
			}

			// offsets are relative to the previous line, so undo the last horizontal move
			contentStream.newLineAtOffset(currentHorizontalOffset - lastMoveStep, -getLineHeightWithSpacing(lineHeight));

			contentStream.showText(line);

			lastMoveStep = currentHorizontalOffset;
		}

		contentStream.endText();
	}

	/**
	 * Null becomes an empty string, and tabs are replaced through PdfUtils before storing.
	 */
	public void setText(String text) {
		if (text == null) {
			text = "";
		}

		mText = PdfUtils.replaceTabulation(text);
	}

	public String getText() {
		return mText;
	}

	@Override
	public PdfContent clone() {
		// A copy with its own config copy and the same text.
		return new PdfTextContent(this, getTextContentConfig());
	}

	/**
	 * Uses the base class split when it returns one. Otherwise FitSize keeps the whole text as the
	 * split part with no rest. In other modes, if one line does not fit, everything becomes the
	 * rest. If it does, FitWidth keeps the text whole, and the remaining modes fill the box line
	 * by line at the configured size and pass the leftover lines on as rest.
	 */
	@Override
	public PdfContentSplit split(float boxWidth, float boxHeight) {
		PdfContentSplit split = super.split(boxWidth, boxHeight);

		PdfContentSplit result;

		if (split != null) {
			result = split;
		} else {
			if (isScaleModeFitSize()) {
				// text will not be split
				result = new PdfContentSplit(new PdfTextContent(mDocument, mAreaName, new TextContentConfig(getTextContentConfig()), mText), null);

			} else {
				float lineHeight = calculateLineHeight();
				float configFontSize = getTextContentConfig().fontSize;

				float textWidth, textHeight;

				// smallest possible height calculations

				textWidth = boxWidth - mConfig.padding.getWidthPadding();
				// Both box dimensions lose the padding; a negative inner height means the box
				// cannot even hold the padding.
				textHeight = boxHeight - mConfig.padding.getHeightPadding();

				result = new PdfContentSplit();

				// If not even one line fits, the whole content becomes the rest and there is no
				// split part.
				if (textHeight < 0 || getLineHeightWithSpacing(lineHeight) > textHeight) {
					result.setRestContent(clone());
				} else {

					if (isScaleModeFitWidth()) {
						// text will not be split
						result = new PdfContentSplit(new PdfTextContent(mDocument, mAreaName, new TextContentConfig(getTextContentConfig()), mText), null);

					} else {

						ArrayList<String> splittedTextLines = new ArrayList<String>();
						ArrayList<String> restTextLines = new ArrayList<String>();

						boolean isInRestContent = false;
						try {
							List<String> lines = splitStringByWidth(textWidth, configFontSize);
							float currentHeight = 0;

							for (String line : lines) {
								// Once one line overflows, every later line goes to the rest,
								// keeping the text order; with a line height of 12 and an inner
								// height of 30, two lines stay and the others move on.
								if (!isInRestContent && (currentHeight + getLineHeightWithSpacing(lineHeight)) <= textHeight) {
									splittedTextLines.add(line);
								} else {
									isInRestContent = true;
									restTextLines.add(line);
								}

								currentHeight += getLineHeightWithSpacing(lineHeight);
							}
						} catch (IOException e) {
							// If wrapping fails both lists stay empty, so the split part gets an
							// empty text and there is no rest.
							e.printStackTrace();
						}

						String splittedText = PdfUtils.joinText(splittedTextLines);

						PdfTextContent splittedContent = new PdfTextContent(mDocument, mAreaName, new TextContentConfig(getTextContentConfig()), splittedText);
						PdfTextContent restContent = null;
						// A rest content is made only when lines are left over, so a null rest
						// means everything fit.
						if (restTextLines.size() > 0) {
							String restText = PdfUtils.joinText(restTextLines);
							restContent = new PdfTextContent(mDocument, mAreaName, new TextContentConfig(getTextContentConfig()), restText);
						}

						result.setSplitContent(splittedContent);
						result.setRestContent(restContent);
					}
				}
			}
		}

		return result;
	}

	/**
	 * These checks cast mConfig directly, just like getTextContentConfig.
	 */
	protected boolean hasScaleMode() {
		return !((TextContentConfig) mConfig).scaleMode.equals(ScaleMode.None);
	}

	protected boolean isScaleModeFitSize() {
		return ((TextContentConfig) mConfig).scaleMode.equals(ScaleMode.FitSize);
	}

	protected boolean isScaleModeFitWidth() {
		return ((TextContentConfig) mConfig).scaleMode.equals(ScaleMode.FitWidth);
	}
}
