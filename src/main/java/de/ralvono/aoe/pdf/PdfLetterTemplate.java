/*
 * Lays out and fills an A4 letter page. The constructor seeds the data map with empty values for
 * the four text keys and registers a single page template. preparePage moves one shared
 * PagePosition cursor down from the top-left corner of the padded page, creating the header,
 * content and footer areas in that order. render then queues static contents by area name, with
 * subclasses supplying the body through renderContent. Only the logo header area is added on every
 * page; company data, address box and info block are added only when the page index is 0.
 */
package de.ralvono.aoe.pdf;

import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfImageContent;
import de.ralvono.aoe.pdf.content.PdfPageNumberContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.io.File;

public abstract class PdfLetterTemplate extends PdfTemplate{

    /**
     * Keys into the template's data map; the render methods read their text through
     * getDataMapValue.
     */
    public static final String FOOTER_DATA = "data_footer";
    public static final String INFOBLOCK_DATA = "data_infoblock";
    public static final String ADRESS_DATA = "data_adress";
    public static final String COMPANY_DATA = "data_company";

    public static final String FONT_NAME_NORMAL = "normal";
    public static final String FONT_NAME_BOLD = "bold";
    public static final String FONT_NAME_ITALIC = "italic";

    /**
     * Names under which areas are registered on each page; every content created in the render
     * methods targets one of these, so the names must match what preparePage added.
     */
    protected static final String AREA_LOGO = "area_logo";
    protected static final String AREA_COMPANY_DATA = "area_company_data";
    protected static final String AREA_ADRESSBOX = "area_adressbox";
    protected static final String AREA_INFOBLOCK = "area_infoblock";
    protected static final String AREA_FOOTER = "area_footer";
    protected static final String AREA_CONTENT = "area_content";
    protected static final String AREA_PAGER = "area_pager";


    /**
     * The cursor drops by this amount after the logo area on every page, whatever the page index.
     * The logo's 13 mm top gap plus 15 mm height stays inside it.
     */
    private static final float ADRESSBOX_HEADER_SPACE = PdfUtils.getWidthFromMilliMeters(43f);
    private static final float ADRESSBOX_HIEGHT = PdfUtils.getWidthFromMilliMeters(27.3f);
    private static final float ADRESSBOX_WIDTH = PdfUtils.getWidthFromMilliMeters(80f);

    private static final float LOGO_WIDTH = PdfUtils.getWidthFromMilliMeters(52.56f);
    private static final float LOGO_HEIGHT = PdfUtils.getWidthFromMilliMeters(15f);
    private static final float LOGO_TOP_GRAP = PdfUtils.getWidthFromMilliMeters(13f);

    private static final float INFOBLOCK_LEFT_GRAP = PdfUtils.getWidthFromMilliMeters(20f);
    private static final float INFOBLOCK_TOP_GRAP =  PdfUtils.getWidthFromMilliMeters(5f);
    private static final float INFOBLOCK_HEIGHT = PdfUtils.getWidthFromMilliMeters(40f);
    private static final float INFOBLOCK_WIDTH = PdfUtils.getWidthFromMilliMeters(75f);

    /**
     * Applied only on page zero, as the gap between the address column and the body area.
     */
    private static final float CONTENT_TOP_GRAP = PdfUtils.getWidthFromMilliMeters(8.46f);
    /**
     * Subtracted from the width of the content, pager, footer, company and address areas, so their
     * right edges line up with the logo's right edge.
     */
    private static final float RIGHT_GRAP = PdfUtils.getWidthFromMilliMeters(10f);
    /**
     * Used both as the pager area height and as the gap around it; the content height reserves
     * three of these.
     */
    private static final float PAGER_GRAP = PdfUtils.getWidthFromMilliMeters(4.23f);
    private static final float FOOTER_HEIGHT = PdfUtils.getWidthFromMilliMeters(20f);

    private static final float POST_DATA_SPACER = PdfUtils.getWidthFromMilliMeters(12.7f);
    private static final float COMPANY_DATA_HIEGHT = PdfUtils.getWidthFromMilliMeters(5f);

    private static final PdfPadding PAGE_DEFAULT_PADDING = new PdfPadding(
            PdfUtils.getWidthFromMilliMeters(25f),
            PdfUtils.getWidthFromMilliMeters(2f),
            PdfUtils.getWidthFromMilliMeters(10f),
            PdfUtils.getWidthFromMilliMeters(5f)
    );

    /**
     * One static template instance is shared by every letter instance.
     */
    private static final PageTemplate PAGE_TEMPLATE = new PageTemplate(
            new PdfPage.PageConfig( PdfSize.A4_Portrait, PAGE_DEFAULT_PADDING), 0);

    protected File mLogoFile;

    /**
     * A null logo is accepted; renderLogo then adds no image.
     */
    public PdfLetterTemplate(File logo){
        super();
        mLogoFile = logo;
        fillDefaultData();
        addPageTemplate(PAGE_TEMPLATE);
    }

    /**
     * Gives every text key a value before render reads it. A subclass that overrides this without
     * calling super loses these defaults.
     */
    protected void fillDefaultData(){
        addPairToDataMap(COMPANY_DATA, "");
        addPairToDataMap(ADRESS_DATA, "");
        addPairToDataMap(INFOBLOCK_DATA, "");
        addPairToDataMap(FOOTER_DATA, "");
    }

    public void setLogoFile(File logo){
        mLogoFile = logo;
    }

    @Override
    public void preparePage(PdfDocument document, PdfPage page) {
        // The base class runs first, and then the areas are added to the page.
        super.preparePage(document, page);
        PdfPadding pagePadding = page.getPadding();
        float pageInnerWidth = page.getInnerWidth();

        float x = pagePadding.getLeft();
        // PDF coordinates grow upward, so the cursor starts at the inner top edge, and each area
        // is placed below it by lowering y.
        float y = page.getHeight() - pagePadding.getTop();
        PagePosition position = new PagePosition(x, y);

        // The order matters: each step consumes the cursor height left by the step before.
        prepareHeaderContent(document, page, pagePadding, pageInnerWidth, position);
        preparePageContent(document, page, pagePadding, pageInnerWidth, position);
        prepareFooterContent(document, page, pagePadding, pageInnerWidth, position);
    }

    protected void preparePageContent(PdfDocument document, PdfPage page, PdfPadding pagePadding, float pageInnerWidth, PagePosition position){
        //AREA_CONTENT
        float contentHeight = position.getY() - FOOTER_HEIGHT - pagePadding.getBottom() -3* PAGER_GRAP;
        // Fills all space down to the footer. With cursor y = Y, bottom padding B, footer height F
        // and gap P, the height is Y − F − B − 3P, so the area's bottom edge sits at F + B + 3P.
        PdfContentArea contentArea = new PdfContentArea(document, new PdfArea(position.getX(),
                position.getY() - contentHeight, pageInnerWidth - RIGHT_GRAP, contentHeight));
        page.addContentArea(AREA_CONTENT, contentArea);
        // Leaves the cursor at F + B + 2P, one gap P below the body.
        position.addY(-(PAGER_GRAP + contentHeight));
    }

    protected void prepareHeaderContent(PdfDocument document, PdfPage page, PdfPadding pagePadding, float pageInnerWidth, PagePosition position){
        addBaseHeaderContent(document, page, pagePadding, pageInnerWidth, position);
    }

    protected void prepareFooterContent(PdfDocument document, PdfPage page, PdfPadding pagePadding, float pageInnerWidth, PagePosition position){
        // The pager strip spans F + B + P up to F + B + 2P in the example traced for the content
        // area.
        PdfContentArea pagerArea = new PdfContentArea(document, new PdfArea(position.getX(),
                position.getY() - PAGER_GRAP, pageInnerWidth - RIGHT_GRAP, PAGER_GRAP));
        page.addContentArea(AREA_PAGER, pagerArea);
        // Skips the pager and one more gap, so the cursor lands at F + B.
        position.addY(-( 2 * PAGER_GRAP));

        // With the cursor at F + B, the footer's bottom edge equals the bottom padding, so the
        // footer sits exactly on the padded bottom.
        PdfContentArea footerArea = new PdfContentArea(document, new PdfArea(position.getX(),
                position.getY() - FOOTER_HEIGHT, pageInnerWidth - RIGHT_GRAP, FOOTER_HEIGHT));
        page.addContentArea(AREA_FOOTER, footerArea);
    }

    /**
     * The logo is right-aligned: x = left + innerWidth − LOGO_WIDTH − RIGHT_GRAP, which puts its
     * right edge at the same place as the right edges of the full-width areas.
     */
    protected void addBaseHeaderContent(PdfDocument document, PdfPage page, PdfPadding pagePadding, float pageInnerWidth, PagePosition position){
        //AREA_LOGO

        PdfContentArea logoArea = new PdfContentArea(document,
                new PdfArea(pagePadding.getLeft() + pageInnerWidth - LOGO_WIDTH - RIGHT_GRAP,
                position.getY() - LOGO_HEIGHT - LOGO_TOP_GRAP,
                LOGO_WIDTH, LOGO_HEIGHT));
        page.addContentArea(AREA_LOGO, logoArea);
        position.addY(-ADRESSBOX_HEADER_SPACE);

        // Company data, address box and info block only exist on page zero.
        if(page.getIndex() == 0){
            // A thin strip for the company line, placed directly under the cursor.
            PdfContentArea companyDataArea = new PdfContentArea(document, new PdfArea(
                    position.getX(),
                    position.getY() - COMPANY_DATA_HIEGHT,
                    ADRESSBOX_WIDTH, COMPANY_DATA_HIEGHT));
            page.addContentArea(AREA_COMPANY_DATA, companyDataArea);

            // Its top is POST_DATA_SPACER below the company strip, so the column spans 5 + 12.7 +
            // 27.3 = 45 mm below the cursor.
            PdfContentArea adressboxArea = new PdfContentArea(document, new PdfArea(
                    position.getX(),
                    position.getY() - ADRESSBOX_HIEGHT - COMPANY_DATA_HIEGHT - POST_DATA_SPACER,
                    ADRESSBOX_WIDTH, ADRESSBOX_HIEGHT));
            page.addContentArea(AREA_ADRESSBOX, adressboxArea);


            // Placed to the right of the 80 mm address column after a 20 mm gap. It runs from 5 mm
            // down to 45 mm below the cursor, so its bottom lines up with the address box's
            // bottom.
            PdfContentArea infoBlockArea = new PdfContentArea(document, new PdfArea(
                    position.getX() + ADRESSBOX_WIDTH + INFOBLOCK_LEFT_GRAP,
                    position.getY() - INFOBLOCK_TOP_GRAP - INFOBLOCK_HEIGHT,
                    INFOBLOCK_WIDTH, INFOBLOCK_HEIGHT));
            page.addContentArea(AREA_INFOBLOCK, infoBlockArea);

            // Moves the cursor past the 45 mm column plus the 8.46 mm body gap, so the body starts
            // below both blocks.
            position.addY(-(ADRESSBOX_HIEGHT + COMPANY_DATA_HIEGHT + POST_DATA_SPACER + CONTENT_TOP_GRAP));
        }

    }

    /**
     * The logo is read from the file currently set, so setLogoFile must be called before render to
     * take effect.
     */
    protected void renderLogo(PdfDocument document){
        if(mLogoFile != null){
            PdfImageContent logo = new PdfImageContent(document, AREA_LOGO, createLogoImageContentConfig(), mLogoFile);
            addStaticContent(logo);
        }
    }

    /**
     * The company line uses FitSize scaling, while the address text uses the 12 pt body config.
     */
    protected void renderAdressBox(PdfDocument document){
        PdfTextContent companyDataContent = new PdfTextContent(document, AREA_COMPANY_DATA, createCompanyTextContentConfig(), getDataMapValue(COMPANY_DATA));
        addStaticContent(companyDataContent);

        PdfTextContent adressDataContent = new PdfTextContent(document, AREA_ADRESSBOX, createContentTextContentConfig(), getDataMapValue(ADRESS_DATA));
        addStaticContent(adressDataContent);
    }

    protected void renderInfoblock(PdfDocument document){
        PdfTextContent infoblockContent = new PdfTextContent(document, AREA_INFOBLOCK, createInfobockTextContentConfig(), getDataMapValue(INFOBLOCK_DATA));
        addStaticContent(infoblockContent);
    }

    protected void renderPager(PdfDocument document){
        PdfPageNumberContent pagerContent = new PdfPageNumberContent(document, this, AREA_PAGER, createPagerTextContentConfig());
        addStaticContent(pagerContent);
    }

    protected void renderFooter(PdfDocument document){
        PdfTextContent footerContent = new PdfTextContent(document, AREA_FOOTER, createFooterTextContentConfig(), getDataMapValue(FOOTER_DATA));
        addStaticContent(footerContent);
    }

    /**
     * Subclasses add the letter body here. It runs after the header contents and before the pager
     * and footer contents are queued.
     */
    abstract protected void renderContent(PdfDocument document);

    @Override
    public void render(PdfDocument document) throws Exception {
        renderLogo(document);
        renderAdressBox(document);
        renderInfoblock(document);
        renderContent(document);

        renderPager(document);
        renderFooter(document);
        super.render(document);
    }

    private static PdfTextContent.TextContentConfig createHeaderTextContentConfig(){
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = FONT_NAME_NORMAL;
        config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
        config.fontSize = 32f;
        return config;
    }

    private static PdfTextContent.TextContentConfig createCompanyTextContentConfig(){
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = FONT_NAME_NORMAL;
        config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
        config.scaleMode = PdfTextContent.ScaleMode.FitSize;
        config.fontSize = 9f;
        return config;
    }

    private static PdfTextContent.TextContentConfig createInfobockTextContentConfig(){
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = FONT_NAME_NORMAL;
        config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
        config.fontSize = 9f;
        return config;
    }

    /**
     * Protected, so subclasses can reuse the 12 pt body style that the address box also uses.
     */
    protected static PdfTextContent.TextContentConfig createContentTextContentConfig(){
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = FONT_NAME_NORMAL;
        config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
        config.fontSize = 12f;
        return config;
    }

    /**
     * Right-aligned, so the page number ends at the pager area's right edge, which lines up with
     * the logo.
     */
    private static PdfTextContent.TextContentConfig createPagerTextContentConfig(){
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = FONT_NAME_NORMAL;
        config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
        config.fontSize = 9f;
        config.textAlignment = PdfTextContent.Alignment.Right;
        return config;
    }

    /**
     * Centered text in the full-width footer strip.
     */
    private static PdfTextContent.TextContentConfig createFooterTextContentConfig(){
        PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
        config.fontName = FONT_NAME_NORMAL;
        config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
        config.fontSize = 9f;
        config.textAlignment = PdfTextContent.Alignment.Center;
        return config;
    }

    /**
     * Both dimensions match the logo area, and the image is centered inside it.
     */
    private static PdfImageContent.ImageContentConfig createLogoImageContentConfig(){
        PdfImageContent.ImageContentConfig config = new PdfImageContent.ImageContentConfig();
        config.scaleMode = PdfImageContent.ScaleMode.CENTER;
        config.layoutHeight = PdfContent.Layout.MATCH_PARENT;
        config.layoutWidth = PdfContent.Layout.MATCH_PARENT;
        return config;
    }

    /**
     * A mutable cursor passed through all the prepare methods. y only decreases as areas are laid
     * out from top to bottom, and x stays at the left padding.
     */
    public static class PagePosition{
        private float x,y;

        public PagePosition(){
            this(0,0);
        }

        public PagePosition(float x, float y){
            this.x = x;
            this.y = y;
        }

        public void setValues(float x, float y){
            this.x = x;
            this.y = y;
        }

        public void setX(float x){
            this.x = x;
        }

        public void setY(float y){
            this.y = y;
        }

        public float getX(){
            return x;
        }

        public float getY(){
            return y;
        }

        /**
         * Adds the value to y, so callers pass negative amounts to move down the page.
         */
        public void addY(float y){
            this.y += y;
        }

        public void addX(float x){
            this.x += x;
        }
    }
}
