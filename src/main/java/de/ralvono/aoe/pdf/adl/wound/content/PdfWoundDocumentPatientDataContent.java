/*
 * Patient data block of the wound document as a two-column table: 40% labels and 60% values, with
 * a 0.5 top border and no header or lines. addData fills the first row with a headline and an
 * empty cell. It then adds five label/value rows through the base class's addContentRow, each
 * given a localized key, a data key and the FitWidth scale mode.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableTwoColumContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfPadding;

public class PdfWoundDocumentPatientDataContent extends AbstractPdfAdlTableTwoColumContent<PdfWoundDocumentTemplate> {

	public PdfWoundDocumentPatientDataContent(PdfDocument document, String areaName) {
		super(document, areaName, createTableConfig());
	}
	
	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();
		config.columnWidths = new float[] { 0.4F, 0.6F };
		
		config.showHeader = false;
		config.showLine = false;
		// The border starts at zero and only the top edge is widened to 0.5.
		config.border = new PdfBorder(0.0F);
		config.border.setTopWidth(0.5F);
		
		// Resets all padding to zero, then sets right 9, left 1 and top 0.5; the bottom stays
		// zero.
		config.padding = new PdfPadding(0.0F);
		config.padding.setRight(9.0F);
		config.padding.setLeft(1.0F);
		config.padding.setTop(0.5F);

		return config;
	}
	
	@Override
	public void addData(PdfWoundDocumentTemplate template) {
		PdfTextContent headlineContent = new PdfTextContent(mDocument, mAreaName, createHeadlineConfig(), template.getDataMapValue("loca_patient_data_patient_data"));
		
		addCell(headlineContent);
		// The null cell fills the second column of the headline row, so each of the following rows
		// starts in the left column.
		addCell(null);
		
		// The order of these calls is the printed order of the rows.
		addContentRow(template, "loca_patient_data_name", "data_patient_data_name", PdfTextContent.ScaleMode.FitWidth);
        addContentRow(template, "loca_patient_data_address", "data_patient_data_address", PdfTextContent.ScaleMode.FitWidth);
        addContentRow(template, "loca_patient_data_phone", "data_patient_data_phone", PdfTextContent.ScaleMode.FitWidth);
		addContentRow(template, "loca_patient_data_freed_from_additional_payment", "data_patient_data_freed_from_additional_payment", PdfTextContent.ScaleMode.FitWidth);
        addContentRow(template, "loca_patient_data_doctor", "data_patient_data_doctor", PdfTextContent.ScaleMode.FitWidth);
	}
}
