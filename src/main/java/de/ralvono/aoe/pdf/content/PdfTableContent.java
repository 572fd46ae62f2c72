package de.ralvono.aoe.pdf.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfPage;
import de.ralvono.aoe.pdf.util.PdfColor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * Table Content <br>
 * <p>
 * it is possible to add some Cells and until this point the content isn't displayed but waited to be measured or rendered<br>
 * <p>
 * it is possible to set width of the columns individual as a share of the width or as a fix size
 */
public class PdfTableContent extends PdfContent {

    /**
     * Cell gravity
     */
    public enum CellGravity {
        Left,
        Right,
        Center
    }

    /**
     * Column width mode
     */
    public enum ColumnWidthMode {
        Normal,
        Fix
    }

    /**
     * cell support only Pdf contents
     */
    private List<PdfContent> mCells = new ArrayList<>();
    /**
     * the gravity for each cell
     */
    private List<CellGravity> mCellGravities;
    /**
     * the amount of columns
     */
    private int mColumnCount;
    /**
     * a text content item to display the header
     */
    private PdfTextContent mHeaderContent;
    /**
     * buffer for the header height
     */
    private float mHeaderHeight;
    /**
     * buffer for the content height
     */
    private float mContentHeight;

    /**
     * Constructor.
     *
     * @param document the reference to the document
     * @param areaName the area name to set
     * @param config   the config object
     */
    public PdfTableContent(PdfDocument document, String areaName, TableContentConfig config) {
        super(document, areaName, config);
        mCellGravities = new ArrayList<>();
        // init attr
        mColumnCount = config.columnWidths.length;
        // create text content item for header
        mHeaderContent = new PdfTextContent(document, areaName, null, "");
    }

    /**
     * Constructor.
     *
     * @param copy   the content instance to copy
     * @param config the pre defined config
     */
    protected PdfTableContent(PdfTableContent copy, TableContentConfig config) {
        // The config is copied, so changing this instance's config leaves the original alone.
        super(copy, new TableContentConfig(config));

        // copy
        mCells.addAll(copy.mCells);
        mCellGravities = new ArrayList<>();
        mCellGravities.addAll(copy.mCellGravities);
        mColumnCount = copy.mColumnCount;
        mHeaderContent = copy.mHeaderContent != null ? (PdfTextContent) copy.mHeaderContent.clone() : null;
        mHeaderHeight = copy.mHeaderHeight;
        mContentHeight = copy.mContentHeight;
    }

    /**
     * Get the config instance for the element
     *
     * @return the config instance
     */
    private TableContentConfig getTableContentConfig() {
        return (TableContentConfig) mConfig;
    }

    /**
     * add a new cell to the table
     *
     * @param cell the content for the cell
     */
    public void addCell(PdfContent cell) {
        mCells.add(cell);
        // Cells added without a gravity are left aligned.
        mCellGravities.add(CellGravity.Left);
    }

    /**
     * add a new cell to the table
     *
     * @param cell    the content for the cell
     * @param gravity the cell gravity
     */
    public void addCell(PdfContent cell, CellGravity gravity) {
        mCells.add(cell);
        mCellGravities.add(gravity);
    }

    /**
     * add all cells and their gravities
     *
     * @param cells         the list of cells
     * @param cellGravities the list of gravity for cells
     */
    private void addAllCells(List<PdfContent> cells, List<CellGravity> cellGravities) {
        mCells.addAll(cells);
        mCellGravities.addAll(cellGravities);
    }

    @Override
    public void measureContent(float width, float height) {
        // is height and width match_parent
        if (isHeightMatchParent() && isWidthMatchParent()) {
            // set to max available width
            mWidth = width;
            // With match parent in both directions, the full given size is used and the height
            // does not depend on the content.
            mHeight = height;
            // measure header
            mHeaderHeight = measureHeaderHeight(width - mConfig.padding.getWidthPadding(), height - mConfig.padding.getHeightPadding());
            // measure all rows
            mContentHeight = measureAllRows(width - mConfig.padding.getWidthPadding(), height - mConfig.padding.getHeightPadding());
            // width is fix and height wrap content
        } else if (isWidthFixSize() && !isHeightFixSize() && !isHeightMatchParent()) {
            // set to max available width
            mWidth = mConfig.fixSize.getWidth();
            // measure header
            mHeaderHeight = measureHeaderHeight(mWidth, height);
            // measure all rows
            mContentHeight = measureAllRows(mWidth, height);
            // add padding to the full height
            mHeight = mHeaderHeight + mContentHeight + mConfig.padding.getHeightPadding();
            // is invalid layout set
        } else if (isHeightFixSize()) {
            // These checks come after the two accepted combinations. What remains afterwards is
            // match parent width with wrap content height.
            throw new IllegalArgumentException("fix size is for height not allowed");
        } else if (isWidthWrapContent()) {
            throw new IllegalArgumentException("wrap content is for width not allowed");
        } else if (isHeightMatchParent()) {
            throw new IllegalArgumentException("match parent is for height not allowed");
            // height is wrap content
        } else {
            // measure header
            mHeaderHeight = measureHeaderHeight(width - mConfig.padding.getWidthPadding(), height);
            // measure all rows
            mContentHeight = measureAllRows(width - mConfig.padding.getWidthPadding(), height);
            // set to max available width
            mWidth = width;
            // add padding to the full height
            mHeight = mHeaderHeight + mContentHeight + mConfig.padding.getHeightPadding();
        }
    }

    /**
     * Measure the header height <br>
     * <p>
     * first checks if to show the header if not is the height 0 <br>
     * second measure the header height for all headers and pick the max height <br>
     * third if show line add the line width to the height <br>
     * returns the height
     *
     * @param width  the available with
     * @param height the available height
     * @return the required height to display the header
     */
    private float measureHeaderHeight(float width, float height) {
        TableContentConfig config = getTableContentConfig();
        float maxHeight = 0;
        if (config.showHeader) {
            // headerContentConfigs drives the loop, so headerLabels needs at least as many
            // entries.
            int len = config.headerContentConfigs.length;
            float cellWidth;
            for (int i = 0; i < len; i++) {
                // check if header are set individual
                cellWidth = len == 1 ? width : config.getColumnWidthAtIdx(i, width);
                // set header config
                config.headerContentConfigs[i].layoutHeight = Layout.WRAP_CONTENT;
                // set header label
                mHeaderContent.setConfig(config.headerContentConfigs[i]);
                mHeaderContent.setText(config.headerLabels[i]);
                // measure the header cell
                mHeaderContent.measureContent(cellWidth, height);
                // measure the text content
                maxHeight = Math.max(maxHeight, mHeaderContent.getHeight());
            }
        }
        // get header line height
        if (config.showLine) maxHeight += config.headerLineWidth;
        // return max height
        return maxHeight;
    }

    /**
     * measure the cell content <br>
     * returns the content height
     *
     * @param cellContent the content of the cell
     * @param width       the cell content width
     * @param height      the cell content height
     * @return the measured cell content height
     */
    private float measureCell(PdfContent cellContent, float width, float height) {
        float contentHeight;
        // measure cell if not null
        if (cellContent != null) {
            cellContent.measureContent(width, height);
            contentHeight = cellContent.getHeight();
        } else contentHeight = 0;
        // return the measured content height
        return contentHeight;
    }

    /**
     * measure a single row<br>
     * height of the row is the height of the highest element<br>
     *
     * @param rowIdx the row index
     * @param width  the available width
     * @param height the available height
     * @return the measured height for the row
     */
    private float measureRow(int rowIdx, float width, float height) {
        // get all cells here
        List<PdfContent> rowCells = getRowCells(rowIdx);
        if (rowCells == null) return 0;
        TableContentConfig config = getTableContentConfig();
        float max = 0, rowElementHeight;
        int idx = 0;
        // measure  element and get max height
        for (PdfContent content : rowCells) {
            // The position within the row is the column index. A partial last row simply has fewer
            // cells.
            rowElementHeight = measureCell(content, config.getColumnWidthAtIdx(idx, width), height);
            max = Math.max(max, rowElementHeight);
            idx++;
        }
        // return max height over all cells
        return max;
    }

    /**
     * measure all rows <br>
     * its required to measure all rows to get the entire height
     *
     * @param width  the width to scale the table
     * @param height the height to align the table
     * @return the summed rows height
     */
    private float measureAllRows(float width, float height) {
        float result = 0;
        // layout all rows to recognize the max height for every row
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // measure the row height and content
            result += measureRow(i, width, height);
        }
        // return content height
        return result;
    }

    @Override
    public void render(PdfPage page, float startX, float startY, float width, float height) {
        // render this content
        super.render(page, startX, startY, width, height);
        // render the header
        renderHeader(page, startX + mConfig.padding.getLeft(), startY + mConfig.padding.getBottom(), getInnerWidth(), getInnerHeight());
        // render the rows
        renderAllRows(page, startX + mConfig.padding.getLeft(), mConfig.padding.getBottom() + startY + getInnerHeight() - mHeaderHeight, getInnerWidth(), getInnerHeight() - mHeaderHeight);
    }

    @Override
    public void renderContent(float startX, float startY, float width, float height, PDPageContentStream contentStream) throws IOException {
        // render this content
        super.renderContent(startX, startY, width, height, contentStream);
        TableContentConfig config = getTableContentConfig();
        // render the header line if any
        if (config.showLine) {
            contentStream.setStrokingColor(config.headerLineColor.red, config.headerLineColor.green, config.headerLineColor.blue);
            contentStream.setLineWidth(config.headerLineWidth);
            // A stroke extends half its width on each side of the path. Moving the path up by
            // half the line width puts the line's lower edge exactly at the bottom of the header
            // band.
            contentStream.moveTo(startX, startY + height - mHeaderHeight + config.headerLineWidth * 0.5f);
            contentStream.lineTo(startX + width, startY + height - mHeaderHeight + config.headerLineWidth * 0.5f);
            contentStream.stroke();
            // Line width and colour are reset to 1 and black so later strokes on the same stream
            // don't inherit the header line style.
            contentStream.setLineWidth(1);
            contentStream.setStrokingColor(0, 0, 0);
        }
    }

    /**
     * render the header by going through all defined headers
     *
     * @param page   the target page for the render operation
     * @param startX the left starting position
     * @param startY the bottom start position
     * @param width  the available display width
     * @param height the available height
     */
    private void renderHeader(PdfPage page, float startX, float startY, float width, float height) {
        TableContentConfig config = getTableContentConfig();
        if (config.showHeader) {
            // set current x start
            float cCurrentHeaderX = startX;
            // render header for the columns
            int len = config.headerContentConfigs.length;
            float cellWidth;
            for (int i = 0; i < len; i++) {
                // check if header are set individual
                cellWidth = len == 1 ? width : config.getColumnWidthAtIdx(i, width);
                // set header config
                config.headerContentConfigs[i].layoutHeight = Layout.WRAP_CONTENT;
                mHeaderContent.setConfig(config.headerContentConfigs[i]);
                mHeaderContent.setText(config.headerLabels[i]);
                // get the text max width
                mHeaderContent.measureContent(Float.MAX_VALUE, Float.MAX_VALUE);
                // if the text width is longer the no space check for split
                if (mHeaderContent.getWidth() > cellWidth) {
                    PdfContentSplit split = mHeaderContent.split(cellWidth, Float.MAX_VALUE);
                    if (split != null && split.getSplitContent() != null) {
                        split.getSplitContent().measureContent(cellWidth, height);
                        split.getSplitContent().render(page, cCurrentHeaderX, startY + height - mHeaderHeight + config.headerLineWidth, split.getSplitContent().getWidth(), split.getSplitContent().getHeight() - config.headerLineWidth);
                    }
                } else {
                    // measure the cell first
                    mHeaderContent.measureContent(cellWidth, height);
                    // The header is raised by the line width and shortened by it, so the line
                    // included in mHeaderHeight lies below the header text.
                    mHeaderContent.render(page, cCurrentHeaderX, startY + height - mHeaderHeight + config.headerLineWidth, mHeaderContent.getWidth(), mHeaderContent.getHeight() - config.headerLineWidth);
                }
                // add the cell width to the offset
                cCurrentHeaderX += cellWidth;
            }
        }

    }

    /**
     * render a row
     *
     * @param page   the target page for the render operation
     * @param rowIdx the row index
     * @param startX the left starting position
     * @param startY the bottom start position
     * @param width  the available display width
     * @param height the available height
     */
    private void renderRow(PdfPage page, int rowIdx, float startX, float startY, float width, float height) {
        // get all cells here
        List<PdfContent> rowCells = getRowCells(rowIdx);
        if (rowCells == null) return;
        TableContentConfig config = getTableContentConfig();
        // Gravities run parallel to the cells. Both addCell variants keep the two lists the same
        // length.
        List<CellGravity> gravities = getRowCellsGravity(rowIdx);
        // set current x
        float cCurrentRowX = startX, cellWidth, paddingSide;
        int idx = 0;
        // layout row
        for (PdfContent content : rowCells) {
            cellWidth = config.getColumnWidthAtIdx(idx, width);
            // check if content is not null
            if (content != null) {
                // get the text max width
                content.measureContent(Float.MAX_VALUE, Float.MAX_VALUE);
                // if the text width is longer the no space check for split
                if (content.getWidth() > cellWidth) {
                    PdfContentSplit split = content.split(cellWidth, Float.MAX_VALUE);
                    if (split != null && split.getSplitContent() != null) {
                        split.getSplitContent().measureContent(cellWidth, height);
                        split.getSplitContent().render(page, cCurrentRowX, startY + (height - split.getSplitContent().getHeight()), split.getSplitContent().getWidth(), split.getSplitContent().getHeight());
                    }
                } else {
                    // Gravity is applied only to content that fits its cell. Split content is
                    // always drawn at the left edge.
                    CellGravity gravity = gravities.get(idx);
                    // measure content
                    content.measureContent(cellWidth, height);
                    // calculate padding
                    paddingSide = 0;
                    // check current_column
                    if (gravity == CellGravity.Right)
                        paddingSide = cellWidth - content.getWidth();
                        // check if center gravity
                    else if (gravity == CellGravity.Center)
                        paddingSide = (cellWidth - content.getWidth()) / 2;
                    // render content
                    content.render(page, cCurrentRowX + paddingSide, startY + (height - content.getHeight()), content.getWidth(), content.getHeight());
                }
            }
            // add the cell width to the offset
            cCurrentRowX += cellWidth;
            idx++;
        }
    }

    /**
     * render all rows from top to bottom
     *
     * @param page   the page to render on the rows to
     * @param startX the start x position
     * @param startY the start y position
     * @param width  the width of the table
     * @param height the height of the table
     */
    private void renderAllRows(PdfPage page, float startX, float startY, float width, float height) {
        float rowHeight, currentY = startY;
        // layout all rows
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // measure row height
            rowHeight = measureRow(i, width, height);
            // move y down
            currentY -= rowHeight;
            // render the row content
            renderRow(page, i, startX, currentY, width, rowHeight);
        }
    }

    @Override
    public PdfContent clone() {
        return new PdfTableContent(this, getTableContentConfig());
    }

    @Override
    public PdfContentSplit split(float maxWidth, float maxHeight) {

        // A split decided by the base class takes precedence over the row-based split below.
        PdfContentSplit contentSplit = super.split(maxWidth, maxHeight);
        if (contentSplit != null) {
            return contentSplit;
        }
        // get size for content
        float contentHeight = maxHeight - mConfig.padding.getHeightPadding();
        float contentWidth = maxWidth - mConfig.padding.getWidthPadding();
        // get config instance
        TableContentConfig config = getTableContentConfig();
        // create return instance
        PdfContentSplit split = new PdfContentSplit();
        // check if min height
        if (contentHeight < 0) {
            // When not even the padding fits, the whole table moves to the rest part unchanged.
            split.setRestContent(clone());
            return split;
            // check header fits to the height
        } else if (config.showHeader) {
            // The header height is reserved first because each part draws its own header.
            contentHeight -= mHeaderHeight;
            // check col header fits height
            if (contentHeight < 0) {
                split.setRestContent(clone());
                return split;
            }
        }
        // create start table
        PdfTableContent splitContent = new PdfTableContent(mDocument, mAreaName, new TableContentConfig(config));
        PdfTableContent restContent = new PdfTableContent(mDocument, mAreaName, new TableContentConfig(config));
        // check all rows if they fit
        int rowCount = getRowCount();
        float rowHeight;
        boolean rowSplit = false;
        for (int i = 0; i < rowCount; i++) {
            // measure the row height
            rowHeight = measureRow(i, contentWidth, Float.MAX_VALUE);
            // check if row fits
            if (!rowSplit) {
                // The comparison is strict, so a row that exactly fills the remaining height
                // counts as not fitting and is split.
                if (contentHeight - rowHeight > 0) {
                    splitContent.addAllCells(getRowCells(i), getRowCellsGravity(i));
                    contentHeight -= rowHeight;
                } else {
                    // get cells
                    List<PdfContent> cells = getRowCells(i);
                    List<CellGravity> gravities = getRowCellsGravity(i);
                    // check every cell
                    int idx = 0;
                    // Only the first row that does not fit is split, and it is split cell by cell.
                    // Cells that fit go whole into the split part and leave a null placeholder in
                    // the rest part. This keeps every rest row at mColumnCount cells, so columns
                    // stay aligned.
                    for (PdfContent cell : cells) {
                        // measure cell height
                        float cellHeight = measureCell(cell, config.getColumnWidthAtIdx(idx, contentWidth), Float.MAX_VALUE);
                        // check if cell fits
                        if (contentHeight - cellHeight > 0) {
                            splitContent.addCell(cell, gravities.get(idx));
                            restContent.addCell(null);
                        } else {
                            // A cell that does not fit is split at its column width and the
                            // remaining height. Its first part stays on this side and its rest
                            // moves to the rest table with the same gravity.
                            PdfContentSplit cellSplit = cell.split(config.getColumnWidthAtIdx(idx, contentWidth), contentHeight);
                            splitContent.addCell(cellSplit.getSplitContent(), gravities.get(idx));
                            restContent.addCell(cellSplit.getRestContent(), gravities.get(idx));
                        }
                        // increase idx
                        idx++;
                    }
                    // stop we only accept one row split
                    rowSplit = true;
                }
                // only rest row add to rest table
            } else {
                // Once a row has been split, every later row goes whole into the rest table.
                restContent.addAllCells(getRowCells(i), getRowCellsGravity(i));
            }
        }
        // update split content
        split.setSplitContent(splitContent);
        split.setRestContent(restContent);
        // return split content
        return split;

    }

    /**
     * Get the cells of a row by given row index
     *
     * @param rowIdx the index of the row
     * @return return the cells or null
     */
    private List<PdfContent> getRowCells(int rowIdx) {
        // Cells are stored flat in row-major order, so row i covers indices mColumnCount*i up to
        // the next row start. With 3 columns and 7 cells, row 2 is index 6 alone. The result is a
        // subList view of mCells, and it is null once the row starts past the last cell.
        int startCellIdx = mColumnCount * rowIdx;
        int endCellIdx = Math.min(mColumnCount + startCellIdx, mCells.size());
        return startCellIdx >= mCells.size() ? null : mCells.subList(startCellIdx, endCellIdx);
    }

    /**
     * Get the cells gravity of a row by given row index
     *
     * @param rowIdx the index of the row
     * @return return the cells or null
     */
    private List<CellGravity> getRowCellsGravity(int rowIdx) {
        int startCellIdx = mColumnCount * rowIdx;
        int endCellIdx = Math.min(mColumnCount + startCellIdx, mCellGravities.size());
        return startCellIdx >= mCellGravities.size() ? null : mCellGravities.subList(startCellIdx, endCellIdx);
    }

    /**
     * get the row count of the table
     *
     * @return the row Count
     */
    private int getRowCount() {
        // calc the content row count
        int rowCount = mCells.size() / mColumnCount;
        // check if a half row more
        if (mCells.size() % mColumnCount > 0)
            rowCount++;
        // This is a ceiling division: 7 cells in 3 columns give 2 full rows plus 1 partial row, so
        // 3 rows. A column count of zero makes the division throw ArithmeticException.
        return rowCount;
    }

    /**
     * Additional config for the Table
     */
    public static class TableContentConfig extends ContentConfig {

        /**
         * the config references for the header cell content<br>
         * this is the index of the column so the number of columnWidths
         */
        public PdfTextContent.TextContentConfig[] headerContentConfigs = null;
        /**
         * the share of the column
         */
        public float[] columnWidths = null;
        /**
         * show header as boolean
         */
        public boolean showHeader = true;
        /**
         * the header line color
         */
        public PdfColor headerLineColor = new PdfColor();
        /**
         * show line under header
         */
        public boolean showLine = true;
        /**
         * the width of the line under the header
         */
        public float headerLineWidth = 1f;
        /**
         * the header label to show
         */
        public String[] headerLabels = null;
        /**
         * the column width mode
         */
        public ColumnWidthMode[] columnWidthModes = null;

        /**
         * Constructor.
         */
        public TableContentConfig() {
            super();
        }

        /**
         * Constructor.
         *
         * @param copy - copy property from
         */
        public TableContentConfig(TableContentConfig copy) {
            super(copy);
            // check config
            if (copy.headerContentConfigs != null) {
                int len = copy.headerContentConfigs.length;
                headerContentConfigs = new PdfTextContent.TextContentConfig[copy.headerContentConfigs.length];
                // Header configs are copied one by one, while the other arrays are cloned element
                // for element.
                for (int i = 0; i < len; i++)
                    headerContentConfigs[i] = new PdfTextContent.TextContentConfig(copy.headerContentConfigs[i]);
            }
            // copy array data
            columnWidths = copy.columnWidths != null ? copy.columnWidths.clone() : null;
            headerLabels = copy.headerLabels != null ? copy.headerLabels.clone() : null;
            columnWidthModes = copy.columnWidthModes != null ? copy.columnWidthModes.clone() : null;
            // copy line config
            showHeader = copy.showHeader;
            showLine = copy.showLine;
            headerLineColor = copy.headerLineColor.clone();
            headerLineWidth = copy.headerLineWidth;
        }

        /**
         * return the fix size of all Fix column widths
         *
         * @return the sum of all fix columns
         */
        private float getFixColumnWidths() {
            // check if there is no config
            if (columnWidthModes == null)
                return 0;
            // add all fix column widths and return them
            float fixWidths = 0;
            // The loop runs over columnWidths, so columnWidthModes must be at least as long as
            // columnWidths.
            for (int i = 0; i < columnWidths.length; i++)
                if (ColumnWidthMode.Fix.equals(columnWidthModes[i]))
                    fixWidths += columnWidths[i];
            return fixWidths;
        }

        /**
         * get the column width at given index
         *
         * @param idx          the index
         * @param overAllWidth the overall width
         * @return the width of the column at given idx
         */
        public float getColumnWidthAtIdx(int idx, float overAllWidth) {
            // check if there is no column width mode config
            if (columnWidthModes == null)
                return columnWidths[idx] * overAllWidth;
            // Fix columns return their value as an absolute width. Other columns get their share
            // of what is left after all Fix columns. With widths {100, 0.5, 0.5}, modes {Fix,
            // Normal, Normal} and 500 overall, column 0 is 100 and columns 1 and 2 are (500 - 100)
            // * 0.5 = 200 each.
            return ColumnWidthMode.Fix.equals(columnWidthModes[idx]) ? columnWidths[idx] : (overAllWidth - getFixColumnWidths()) * columnWidths[idx];
        }

    }
}
