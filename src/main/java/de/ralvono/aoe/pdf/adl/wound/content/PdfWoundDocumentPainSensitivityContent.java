/*
 * Single-column table for pain sensitivity. It holds an optional image, then two text rows for
 * quantity and quality, each a localized label and a value joined by a space. With one column each
 * addCell starts a new row, so the call order is the vertical order.
 */
package de.ralvono.aoe.pdf.adl.wound.content;

import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.adl.content.AbstractPdfAdlTableContent;
import de.ralvono.aoe.pdf.adl.wound.PdfWoundDocumentTemplate;
import de.ralvono.aoe.pdf.content.PdfContent;
import de.ralvono.aoe.pdf.content.PdfImageContent;
import de.ralvono.aoe.pdf.content.PdfTableContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.io.File;

public class PdfWoundDocumentPainSensitivityContent
		extends AbstractPdfAdlTableContent<PdfWoundDocumentTemplate> {

	public PdfWoundDocumentPainSensitivityContent(PdfDocument document, String areaName) {
		super(document, areaName, createTableConfig());
	}

	private static PdfTableContent.TableContentConfig createTableConfig() {
		PdfTableContent.TableContentConfig config = new PdfTableContent.TableContentConfig();
		config.columnWidths = new float[] { 1.0F };
		config.showHeader = false;
		config.showLine = false;

		return config;
	}

	/**
	 * Returns a new config on each call, so image cells share no config instance.
	 */
	private PdfImageContent.ImageContentConfig photoConfig() {
		PdfImageContent.ImageContentConfig config = new PdfImageContent.ImageContentConfig();
		
		config.layoutHeight = PdfContent.Layout.FIX_SIZE;
		config.layoutWidth	= PdfContent.Layout.FIX_SIZE;

		// A fixed 360 by 145 box; ASPECT_FIT scales the image inside it while keeping its
		// proportions.
		config.fixSize = new PdfSize(360.0F, 145.0F);
		config.padding = new PdfPadding(0.0F);
		config.scaleMode = PdfImageContent.ScaleMode.ASPECT_FIT;

		return config;
	}

	@Override
	public void addData(PdfWoundDocumentTemplate template) {
		
		// The image row is added only when a path exists; otherwise the table starts with the
		// quantity row.
		if (template.getDataMapValue("data_wound_data_pain_sensitivity_image") != null) {
			PdfImageContent imageContent = new PdfImageContent(mDocument, mAreaName,
	                new File(template.getDataMapValue("data_wound_data_pain_sensitivity_image")));
	        imageContent.setConfig(photoConfig());
	        addCell(imageContent);
		}
		
		
		// For example, label "Quantity:" and value "3" give "Quantity: 3"; a null value from the
		// map would show as "null".
		PdfTextContent quantityContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
				template.getDataMapValue("loca_wound_data_pain_sensitivity_quantity") + " " + template.getDataMapValue("data_wound_data_pain_sensitivity_quantity"));
		addCell(quantityContent);

		PdfTextContent qualityContent = new PdfTextContent(mDocument, mAreaName, createLabelConfig(),
				template.getDataMapValue("loca_wound_data_pain_sensitivity_quality") + " " + template.getDataMapValue("data_wound_data_pain_sensitivity_quality"));
		addCell(qualityContent);
	}
}
