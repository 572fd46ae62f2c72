/*
 * Text content showing the current page number and the template's page count, reformatted on every
 * render so each page shows its own number.
 */
package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfPage;
import de.ralvono.aoe.pdf.PdfTemplate;

public class PdfPageNumberContent extends PdfTextContent
{
    /**
     * Formatted with the page number first and the page count second.
     */
    private static final String DEFAULT_FORMAT = "Seite %1$d / %2$d";

    private PdfTemplate mTemplate;
    private String mFormat = DEFAULT_FORMAT;

    public PdfPageNumberContent(PdfDocument document, PdfTemplate template, String id, TextContentConfig config)
    {
        // Until rendering, the text uses the numbers 10 and 10, so it is measured with two-digit
        // values.
        super(document, id, config, String.format(DEFAULT_FORMAT, 10, 10));

        mTemplate = template;
    }

    protected PdfPageNumberContent(PdfPageNumberContent prototype, TextContentConfig config)
    {
        super(prototype, config);

        mTemplate = prototype.mTemplate;
        mFormat = prototype.mFormat;
    }

    @Override
    public void render(PdfPage page, float left, float bottom, float width, float height)
    {
        // The page index counts from zero, hence the +1; a long is passed so %d accepts it.
        setText(String.format(mFormat, page.getIndex() + 1L, mTemplate.getPageCount()));

        super.render(page, left, bottom, width, height);
    }

    public void setFormat(String format)
    {
        mFormat = format;

        // Refreshes the placeholder text with the new format, so later measuring uses its length.
        setText(String.format(mFormat, 10, 10));
    }

    public String getFormat()
    {
        return mFormat;
    }

    @Override
    public PdfContent clone()
    {
        return new PdfPageNumberContent(this, (TextContentConfig) mConfig);
    }
}
