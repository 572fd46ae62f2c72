package de.ralvono.aoe.pdf;

import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * <p>
 * Class that holds a page of the pdf document. It is responsible for rendering
 * the pages content and stores all content areas in an area map.
 * To access information about the page and its content there are several
 * getters for layout specific information, size information and content areas.
 * </p>
 * <p>
 * The Class provides a PageConfig Class to generalize the page setup and a simple constructor to
 * use this generalized configuration to create the page setup.
 * </p>
 */
public class PdfPage{

    public static final String TAG = PdfPage.class.getName();

    private PDPage mPage, mStamp;
    private PDPageContentStream mPageContentStream;
    private PdfDocument mDocument;
    /**
     * Insertion order decides the order in which areas are rendered onto the page. Adding an
     * existing name replaces that area but keeps its original position.
     */
    private LinkedHashMap<String, PdfContentArea> mAreaMap;
    private long mIndex;
    private PageConfig mConfig;
    private PdfTemplate.PageTemplate mPageTemplate;

    public PdfPage(PdfDocument document, long index, PageConfig config) {
        super();
        mDocument = document;
        mAreaMap = new LinkedHashMap<String, PdfContentArea>();
        mIndex = index;
        mConfig = config;
        mPageTemplate = null;
    }

    /**
     * The template's config is stored by reference, not copied.
     */
    public PdfPage(PdfDocument document, long index, PdfTemplate.PageTemplate pageTemplate){
        super();
        mDocument = document;
        mAreaMap = new LinkedHashMap<String, PdfContentArea>();
        mIndex = index;
        mConfig = pageTemplate.config;
        mPageTemplate = pageTemplate;
    }

    /**
     * Uses the default config: A4 portrait with a default PdfPadding.
     */
    public PdfPage(PdfDocument document, long index){
        super();
        mDocument = document;
        mAreaMap = new LinkedHashMap<String, PdfContentArea>();
        mIndex = index;
        mConfig = new PageConfig();
        mPageTemplate = null;
    }

    public PdfTemplate.PageTemplate getPageTemplate() {
        return mPageTemplate;
    }

    public PdfSize getSize(){
        return mConfig.size;
    }

    public float getWidth(){
        return mConfig.size.getWidth();
    }

    public float getInnerWidth(){
        return getWidth() - mConfig.padding.getWidthPadding();
    }

    public float getHeight(){
        return mConfig.size.getHeight();
    }

    public float getInnerHeight(){
        return getHeight() - mConfig.padding.getHeightPadding();
    }

    public PdfPadding getPadding(){
        return mConfig.padding;
    }

    public long getIndex(){
        return mIndex;
    }

    public PdfDocument getDocument(){
        return mDocument;
    }

    /**
     * Returns the live map, so changes made by callers affect what render draws.
     */
    public HashMap<String, PdfContentArea> getContentAreas(){
        return mAreaMap;
    }

    public boolean hasContentArea(String areaName){
        return mAreaMap.containsKey(areaName);
    }

    /**
     * Created lazily, once per PdfPage object. It needs mPage, so it must be called after
     * beginRender. With append set, new drawing goes after the page's existing content, such as an
     * imported stamp, and is left uncompressed.
     */
    public PDPageContentStream getContentStream() throws IOException {
        if(mPageContentStream == null){
            mPageContentStream = new PDPageContentStream(mDocument.getDocument(), mPage, true, false);
        }
        return mPageContentStream;
    }

    public void addContentArea(String name, PdfContentArea area){
        mAreaMap.put(name, area);
    }

    public PdfContentArea getContentArea(String name){
        return mAreaMap.get(name);
    }

    public PDPage getPage() { return mPage; }

    public PDPage getStamp() { return mStamp; }

    public void setStamp(PDPage stamp){ mStamp = stamp;}


    /**
     * Initializes the pages rendering by adding the raw page object to the document.
     * No page content will be written at this point.
     */
    protected void beginRender(PDPage page) {
        mPage = page;
        mDocument.getDocument().addPage(mPage);
    }

    /**
     * With a stamp, importPage adds a copy of the stamp to the document and that copy is drawn on.
     * If the import throws, the error is rethrown as an IllegalStateException.
     */
    protected void beginRender() {
        if(mStamp != null){
            try {
                mPage = mDocument.getDocument().importPage(mStamp);
            } catch (Exception e){
                throw new IllegalStateException("Could not import stamp page", e);
            }
        } else {
            mPage = new PDPage(mConfig.size.toPDRectangle());
            mDocument.getDocument().addPage(mPage);
        }
    }

    /**
     * Ends the pages rendering by removing the raw page object.
     * No page content will be written at this point.
     */
    protected void endRender() {
        // Detaches the page from the document; a page that was never begun is skipped.
        if (mPage != null){
            mDocument.getDocument().removePage(mPage);
        }
        if(mStamp != null){
        }
        mPage = null;
    }

    /**
     * Renders the content of all content areas to the page and closes the content stream.
     */
    protected void render(){
        // Each area draws itself onto this page in insertion order. Closing afterwards opens a
        // stream first if no area used one, so mPage must be set. An IOException is printed, not
        // rethrown.
        Collection<PdfContentArea> contentAreaCollection = mAreaMap.values();
        Iterator<PdfContentArea> iterator = contentAreaCollection.iterator();
        while(iterator.hasNext()){
            PdfContentArea contentArea = iterator.next();
            contentArea.render(this);
        }
        try {
            getContentStream().close();
        } catch(IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * <p>
     * Page Config is a utility class to generalize the page setup to be able to create several pages
     * in a simple way.
     * </p>
     *
     */
    public static class PageConfig{

        /** Contains the size for the page to create*/
        public PdfSize size;

        /** Contains the padding for the page */
        public PdfPadding padding;

        public PageConfig() {
            size = new PdfSize(PdfSize.A4_Portrait);
            padding = new PdfPadding();
        }

        /**
         * Clones size and padding so the new config does not share them with the source.
         */
        public PageConfig(PageConfig config){
            size = config.size.clone();
            padding = config.padding.clone();
        }

        public PageConfig(PdfPadding padding){
            size = new PdfSize(PdfSize.A4_Portrait);
            this.padding = padding;
        }

        /**
         * Stores the given objects by reference; later changes to them show up in this config.
         */
        public PageConfig(PdfSize size, PdfPadding padding){
            this.size = size;
            this.padding = padding;
        }
    }
}
