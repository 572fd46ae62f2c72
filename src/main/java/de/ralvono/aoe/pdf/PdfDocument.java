/*
 * Wraps a PDFBox PDDocument with a font cache keyed by name and drives a PdfTemplate to fill and
 * save it. Fonts must be registered with loadFont before getFont asks for them, since getFont
 * throws for unknown names. Both save methods run the template's beginRender and render, then the
 * PDFBox save, then endRender, which is reached only when saving succeeded. markAsPDFA adds
 * PDF/A-1b identification metadata and an sRGB output intent and reports failure as false. close
 * releases the underlying document.
 */
package de.ralvono.aoe.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;

public class PdfDocument {
    public static final String TAG = "de.ralvono.aoe.pdf.PdfDocument";
    PDDocument mDocument;
    /**
     * Fonts registered through loadFont; a repeated name replaces the earlier font.
     */
    HashMap<String, PDFont> mFontMap = new HashMap<>();

    public PdfDocument() { mDocument = new PDDocument(); }

    /**
     * Any exception in either step returns false; if the output intent step fails, the metadata
     * already set stays on the catalog.
     */
    public boolean markAsPDFA() {
        XMPMetadata xmp = XMPMetadata.createXMPMetadata();
        try {
            try {

                final PDFAIdentificationSchema id = xmp.createAndAddPFAIdentificationSchema();
                id.setPart(1);
                id.setConformance("B");

                id.setAboutAsSimple("");

                final XmpSerializer serializer = new XmpSerializer();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The XMP data is serialized to bytes and imported as the catalog's metadata
                // stream.
                serializer.serialize(xmp, baos, true);

                final PDMetadata metadata = new PDMetadata(mDocument);
                metadata.importXMPMetadata(baos.toByteArray());

                mDocument.getDocumentCatalog().setMetadata(metadata);
            } catch (BadFieldValueException e) {
                // won't happen here, as the provided value is valid
                throw new IllegalArgumentException(e);
            }
            // The ICC profile is read from a resource path relative to this class.
            InputStream colorProfile = PdfDocument.class.getResourceAsStream("resources/sRGB Color Space Profile.icm");
            PDOutputIntent intent = new PDOutputIntent(mDocument, colorProfile);
            intent.setInfo( "sRGB IEC61966-2.1" );
            intent.setOutputCondition( "sRGB IEC61966-2.1" );
            intent.setOutputConditionIdentifier( "sRGB IEC61966-2.1" );
            intent.setRegistryName( "http://www.color.org" );
            mDocument.getDocumentCatalog().addOutputIntent(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public PDDocument getDocument() { return mDocument; }

    public PDFont getFont(String name) {
        if (!mFontMap.containsKey(name)) {
            throw new IllegalArgumentException("that font wasn't loaded, you scrub");
        }

        return mFontMap.get(name);
    }
    public PDFont loadFont(String name, PDFont font) {
        mFontMap.put(name, font);

        return font;
    }
    /**
     * The true flag embeds only the glyphs the document uses.
     */
    public PDFont loadFont(String name, InputStream fontInputStream) throws IOException {
        PDFont font = PDType0Font.load(mDocument, fontInputStream, true);

        mFontMap.put(name, font);

        return font;
    }

    /**
     * An existing file is deleted first unless failOnOverwrite is set. Those checks throw.
     * Render and save errors are printed and rethrown as IOException.
     */
    public void save(PdfTemplate template, File file, boolean failOnOverwrite) throws IOException {
        if (file.exists() && failOnOverwrite) {
            throw new IOException(file.getAbsolutePath() + " already exists");
        }
        else if (file.exists() && !file.delete()) {
            throw new IOException(file.getAbsolutePath() + " can't be deleted, so we won't overwrite");
        }

        try {
            template.beginRender(this);
            template.render(this);

            mDocument.save(file);

            // Runs only after a successful save; on failure the catch below is reached instead.
            template.endRender(this);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
    public void save(PdfTemplate template, File file) throws IOException { save(template, file, false); }
    /**
     * Unlike the file variant, errors here are printed and not thrown.
     */
    public void save(PdfTemplate template, OutputStream stream) {
        try {
            template.beginRender(this);
            template.render(this);

            mDocument.save(stream);

            template.endRender(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() throws IOException {
        mDocument.close();
    }
}
