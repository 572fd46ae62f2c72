package de.ralvono.aoe.pdf;

import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfNewPageContent;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A Pdf Template holds a list of pdf pages and dynamic content.
 *
 */
@SuppressWarnings({ "UnusedParameters", "UnusedDeclaration" })
public class PdfTemplate {

    public static final String TAG = "de.ralvono.aoe.pdf.PdfTemplate";

    private static final String AREA_MAIN_CONTENT = "area_main_content";
    private static final int MAX_PAGE_COUNT = 50;

    private List<PdfPage> mPageList = new ArrayList<PdfPage>();

    private List<PdfContent> mStaticContentList = new ArrayList<PdfContent>();

    private List<PdfContent> mDynamicContentList = new ArrayList<PdfContent>();

    private HashMap<String, String> mDataMap = new HashMap<String, String>();

    /**
     * Page configuration to use special page configuration for distinct started pages.
     * <p/>
     * E.g. use a special header for the first page
     * Use start index 10 and height 50pt for all pages starting from page 10.
     */
    private List<PageTemplate> mPageTemplates = new ArrayList<PageTemplate>();

    /**
     * Add a PageConfiguration
     *
     * @param pageTemplate A page template
     */
    public void addPageTemplate(PageTemplate pageTemplate) {
        mPageTemplates.add(pageTemplate);
        // Keeps templates sorted by descending startIndex, so findPageTemplateForIndex can return
        // the first match. For example, templates at 0 and 10 are kept as [10, 0].
        Collections.sort(mPageTemplates, new Comparator<PageTemplate>() {

            @Override
            public int compare(PageTemplate lhs, PageTemplate rhs) {
                // Reversing the operands gives descending order.
                return rhs.startIndex - lhs.startIndex;
            }
        });
    }

    /**
     * Add a pair to data map.
     *
     * @param loca Key with the location of the value at the data JSON object.
     * @param key  The value.
     */
    @SuppressWarnings("NullableProblems")
    public void addPairToDataMap(String loca, String key) {
        // An existing loca key is overwritten.
        mDataMap.put(loca, key);
    }

    /**
     * Get the String data at the location loca from the data JSON map.
     *
     * @param loca Key with the location of the value at the data JSON object.
     * @return The data values.
     */
    public String getDataMapValue(String loca) {
        // Returns null for a location that was never added.
        return mDataMap.get(loca);
    }

    /**
     * StaticPdf content.
     *
     * @param content a content that will be displayed on all pages and can span multiple pages
     */
    public void addStaticContent(PdfContent content) {
        mStaticContentList.add(content);
    }

    /**
     * Add dynamic pdf content.
     *
     * @param content a content that will be displayed on all pages beginning with the first page and can span multiple pages
     */
    public void addDynamicContent(PdfContent content) {
        mDynamicContentList.add(content);
    }

    /**
     * Add a page to a pdf template.
     *
     * @param pdf a pdf that will contain the page.
     */
    public void addPage(PdfDocument pdf) {
        // The new page's index equals the current page count.
        int index = mPageList.size();
        PageTemplate pageTemplate = findPageTemplateForIndex(index);
        PdfPage page;
        if (pageTemplate != null) {
            // Each page gets the template in force for its index, or the default configuration
            // when none applies.
            page = new PdfPage(pdf, index, pageTemplate);
        } else {
            page = new PdfPage(pdf, index);
        }

        mPageList.add(page);
    }

    /**
     * Render page related content, eg header.
     *
     * @param document The document.
     */
    protected void renderStaticContent(PdfDocument document) {
        // Page-related content is added to each page before the shared static list.
        for (PdfPage page : mPageList) {

            List<PdfContent> staticContentList = renderPageRelatedStaticContent(document, page);
            if (staticContentList != null) {
                for (PdfContent staticContent : staticContentList) {
                    addStaticPdfContent(page, staticContent);
                }
            }

            for (PdfContent staticContent : mStaticContentList) {
                addStaticPdfContent(page, staticContent);
            }
        }
    }

    private void addStaticPdfContent(PdfPage page, PdfContent staticContent) {
        final String areaName = staticContent.getAreaName();
        PdfContentArea contentArea = page.getContentArea(areaName);
        // Content whose area name is not on this page is dropped silently.
        if (contentArea != null) {
            contentArea.addContent(staticContent);
        }
    }

    /**
     * Render page related content, eg header.
     *
     * @param document The document.
     * @param page     The page.
     */
    protected List<PdfContent> renderPageRelatedStaticContent(PdfDocument document, PdfPage page) {
        // Returning null means no page-related content; subclasses override this.
        return null;
    }

    /**
     * Render dynamic content.
     *
     * @param document The document.
     */
    protected void renderDynamicContent(PdfDocument document) {
        // <contentAreaName, page index in mPageList to continue from>
        HashMap<String, Integer> contentAreaOffset = new HashMap<String, Integer>();

        // Works on a copy, because split rests are inserted and replaced here while
        // mDynamicContentList stays as it was.
        List<PdfContent> resultList = new ArrayList<PdfContent>();

        resultList.addAll(mDynamicContentList);

        // The size is re-read on every pass because split rests grow the list, and index may be
        // stepped back to retry an item.
        for (int index = 0; index < resultList.size(); index++) {
            PdfContent content = resultList.get(index);

            boolean contentAdded = false;
            final String areaName = content.getAreaName();

            // The page index where the next content of this area resumes; the first content of an
            // area starts at page 0.
            int offset = 0;
            if (contentAreaOffset.containsKey(areaName)) {
                offset = contentAreaOffset.get(areaName);
            }

            boolean newPageStarted = false;

            // add page, measure + split content, render content
            for (int pageNumber = offset; pageNumber < mPageList.size(); pageNumber++) {
                // A page break is never added to an area. It only moves this area's offset to the
                // next page and forces a page to be appended below.
                if (content instanceof PdfNewPageContent) {
                    contentAreaOffset.put(areaName, pageNumber + 1);
                    newPageStarted = true;
                    contentAdded = true;
                    break;
                }

                PdfPage page = mPageList.get(pageNumber);
                // Pages without this area are skipped.
                if (page.hasContentArea(areaName)) {
                    PdfContentArea contentArea = page.getContentArea(areaName);

                    // The area is measured first so the available size excludes content already
                    // placed there.
                    contentArea.measureContent();
                    PdfSize contentAreaSize = contentArea.getAvailableSize();
                    content.measureContent(contentAreaSize.getWidth(), contentAreaSize.getHeight());

                    // checking if the content will fit in the rest area otherwise split the content and add a new page
                    if (hasNotEnoughSpace(contentAreaSize, content)) {
                        // Try to split the content.
                        PdfContent.PdfContentSplit split = content.split(contentAreaSize.getWidth(), contentAreaSize.getHeight());
                        // Content that cannot be split is added even though it overflows, and the
                        // area keeps its offset on this page.
                        if (split == null) {
                            System.err.println("PdfTemplate: content will not fit and have no split fix this");
                            contentArea.addContent(content);
                            contentAdded = true;
                            contentAreaOffset.put(areaName, pageNumber);
                            break;
                        }

                        // Add the first part of the split to the contentArea
                        if (split.getSplitContent() != null) {
                            PdfContent newContent = split.getSplitContent();
                            newContent.measureContent(contentAreaSize.getWidth(), contentAreaSize.getHeight());
                            // TODO we're ignoring first part if it doesn't fit!
                            if (hasNotEnoughSpace(contentAreaSize, newContent)) {
                                System.err.println("PdfTemplate: we're ignoring content, please fix!");
                                contentAdded = true;
                                break;
                            }
                            contentArea.addContent(newContent);
                            // The first part fills this page, so later content of this area starts
                            // on the next page.
                            contentAreaOffset.put(areaName, pageNumber + 1);
                            contentAdded = true;

                            // Add the rest part of the split to the pdf content list
                            if (split.getRestContent() != null) {
                                // The rest goes directly after the current item so it is laid out
                                // next, before other content.
                                resultList.add(index + 1, split.getRestContent());
                            }
                            break;
                        } else if (split.getRestContent() != null) { // we just have content for the next pages.
                            // Nothing fits here. The current item becomes the rest and is tried on
                            // the following page. contentAdded stays false, so running out of
                            // pages appends one and retries.
                            contentAreaOffset.put(areaName, pageNumber + 1);
                            // override current content to split again if necessary
                            resultList.set(index, split.getRestContent());
                            content = split.getRestContent();
                        }
                    } else {
                        contentArea.addContent(content);
                        contentAdded = true;
                        // The offset stays on this page so following content can use the remaining
                        // space.
                        contentAreaOffset.put(areaName, pageNumber);
                        break;
                    }
                }
            }

            // add new page if there is space, otherwise return to prevent an endless loop
            if (!contentAdded || newPageStarted) {
                // Stops once the count exceeds 50. At 50 pages one more is still appended, so this
                // path reaches 51 at most. Items not yet placed are left out.
                if (mPageList.size() > MAX_PAGE_COUNT) {
                    return;
                }
                // index equals the page count, so exactly one page is appended. This also happens
                // after a page break, even when a next page already exists.
                PdfPage page = getPage(document, mPageList.size());
                preparePage(document, page);
                if (!contentAdded) {
                    // Retries the same list position on the new page; after a rest-only split this
                    // is the rest.
                    index--;
                }
            }
        }
    }

    private boolean hasNotEnoughSpace(PdfSize availableSize, PdfContent content) {
        // Content that is too large in either dimension does not fit.
        return (greaterSize(content.getWidth(), availableSize.getWidth())
                || greaterSize(content.getHeight(), availableSize.getHeight()));
    }

    private boolean greaterSize(float size, float available) {
        // Compares at hundredths so float noise is ignored. 100.004 vs 100.0 gives 10000 vs 10000,
        // which fits; 100.006 gives 10001, which does not.
        return Math.round(size * 100f) > Math.round(available * 100f);
    }

    /**
     * Get the pdf page at index.
     *
     * @param document Pdf document to add the pages.
     * @param index    The index of the page.
     * @return pdf page with index.
     */
    public PdfPage getPage(PdfDocument document, int index) {

        // Fills every gap up to index, and each new page gets the template for its own position.
        while (mPageList.size() <= index) {
            int pageIndex = mPageList.size();
            PageTemplate pageTemplate = findPageTemplateForIndex(pageIndex);
            PdfPage page;
            if (pageTemplate != null) {
                page = new PdfPage(document, pageIndex, pageTemplate);
            } else {
                page = new PdfPage(document, pageIndex);
            }
            mPageList.add(page);
        }

        // Pages created here are not prepared; renderDynamicContent calls preparePage itself.
        return mPageList.get(index);
    }

    public PageTemplate findPageTemplateForIndex(int index) {
        for (PageTemplate pageTemplate : mPageTemplates) {
            // This relies on the descending sort, so the first hit is the highest start at or
            // below index. With templates at 10 and 0, page 12 gets 10 and page 3 gets 0. If only
            // a template at 5 exists, page 2 gets null.
            if (pageTemplate.startIndex <= index) {
                return pageTemplate;
            }
        }
        return null;
    }

    /**
     * Render the page.
     *
     * @param page The page.
     */
    protected void renderPage(PdfPage page) {
        page.beginRender();
        page.render();
    }

    /**
     * Begin to render some functionality which only affects the template. Add page is the handling e.g. simple add a page but nothing on the pages.
     *
     * @param document The pdf document.
     */
    public void beginRender(PdfDocument document) {
    }

    /**
     * End the pdf render process, an optional callback if one would need it.
     *
     * @param document Pdf document.
     */
    public void endRender(PdfDocument document) {
        for (PdfPage page : mPageList) {
            page.endRender();
        }
    }

    /**
     * Get the page count, so the count of pages of this pdf template.
     *
     * @return The number of pages of this pdf template.
     */
    public int getPageCount() {
        return mPageList.size();
    }

    /**
     * Render the pdf template.
     *
     * @param document PdfDocument
     */
    public void render(PdfDocument document) throws Exception {
        // 0. prepare pages = add content areas
        for (PdfPage page : mPageList) {
            // Only pages existing now are prepared. Dynamic content runs before static content, so
            // pages added during layout also get the static content.
            preparePage(document, page);
        }

        // 1. measures all dynamic content
        // 2. split this content if necessary
        // 3. add content to page or to next page
        renderDynamicContent(document);

        // Add all static content to every page.
        renderStaticContent(document);

        // 4. render all pages
        for (PdfPage page : mPageList) {
            // Pages are rendered only after both layout passes have filled their areas.
            renderPage(page);
        }
    }

    protected void preparePage(PdfDocument document, PdfPage page) {
        // The main area starts at the left and bottom padding and spans the inner width and
        // height.
        PdfPadding padding = page.getPadding();

        // Create a content area for the whole page, excluding the padding
        PdfArea masterContentArea = new PdfArea(padding.getLeft(), padding.getBottom(), page
                .getInnerWidth(), page.getInnerHeight());
        PdfContentArea contentArea = new PdfContentArea(document, masterContentArea);
        page.addContentArea(AREA_MAIN_CONTENT, contentArea);
    }

    /**
     * PageTemplate class: template to modify general configuration set for one section of pages.
     */
    public static class PageTemplate {
        /**
         * ConfigurationTemplate is full initialized with default. It is possible to change single settings.
         */
        public PdfPage.PageConfig config = new PdfPage.PageConfig();

        /**
         * Index this PageTemplate is assigned. All following pages will use this configuration template
         * until another configuration template starts at an higher index replaces the rule.
         */
        public int startIndex = 0;

        /**
         * Default constructor.
         */
        public PageTemplate() {
        }

        /**
         * Constructor.
         *
         * @param pageConfig The page configuration.
         * @param index      Where the page config will count from on.
         */
        public PageTemplate(PdfPage.PageConfig pageConfig, int index) {
            // Keeps the caller's PageConfig reference.
            this.config = pageConfig;
            this.startIndex = index;
        }

        /**
         * Copy constructor.
         *
         * @param rhs to be copied
         */
        public PageTemplate(PageTemplate rhs) {
            // Builds a new PageConfig from rhs.config instead of sharing the reference.
            this.config = new PdfPage.PageConfig(rhs.config);
            this.startIndex = rhs.startIndex;
        }
    }

}
