/*
 * Builds a one-page landscape wound report by dividing the page into named rectangles and binding
 * one content object to each rectangle. The constructor registers the A4-landscape page template
 * and stores German label texts in the inherited data map under the `*_LOCA` keys. Callers are
 * expected to add values under the public `*_DATA` keys and may set a worker signature and a bold
 * flag. `render` first calls `addPage`, then creates each content object against an area name that
 * `preparePage` registers on the page, then hands over to `super.render`. That shared set of area
 * names is the contract holding the layout together: a name changed on one side only leaves its
 * content without an area.
 */
package de.ralvono.aoe.pdf.adl.wound;

import de.ralvono.aoe.pdf.PdfArea;
import de.ralvono.aoe.pdf.PdfContentArea;
import de.ralvono.aoe.pdf.PdfDocument;
import de.ralvono.aoe.pdf.PdfPage;
import de.ralvono.aoe.pdf.PdfTemplate;
import de.ralvono.aoe.pdf.PdfUtils;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentAdditionalContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentBackgroundContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentCenterBorderLineContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentFooterContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentHeadContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentLogoContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentPainSensitivityContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentPatientDataContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentSignatureContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentStandaloneTitleContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDataHealingFactorContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDataLocationContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDataTypeContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDiscriptionComplementContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDiscriptionContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDiscriptionEdgeContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDiscriptionExudateContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDiscriptionFooterBoderContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDiscriptionGroundContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundDiscriptionSurroundingContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundPhotoContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundSizeContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWoundTherapyContent;
import de.ralvono.aoe.pdf.adl.wound.content.PdfWoundDocumentWundhausLogoContent;
import de.ralvono.aoe.pdf.content.PdfTextContent;
import de.ralvono.aoe.pdf.util.PdfBorder;
import de.ralvono.aoe.pdf.util.PdfDrawPoint;
import de.ralvono.aoe.pdf.util.PdfPadding;
import de.ralvono.aoe.pdf.util.PdfSize;

import java.util.List;

/**
 * Relies on the inherited `PdfTemplate` machinery: `addPairToDataMap` for the key/value map,
 * `addPageTemplate`/`addPage` for pages, and `addStaticContent` plus `super.render` for output.
 * This class only supplies keys, geometry and the list of contents.
 */
public class PdfWoundDocumentTemplate extends PdfTemplate
{
	//@formatter:off
	private static final String		AREA_HEADER                            	    = "area_header";
	/**
	 * Each `AREA_*` string is used twice: once by `preparePage` as the key for
	 * `page.addContentArea`, and once by `render` as the area name given to a content constructor.
	 * Both must use the same constant or the content gets no rectangle.
	 */
	private static final String 	AREA_LOGO								    = "area_logo";
	private static final String 	AREA_WUNDHAUS_LOGO							= "area_wundhaus_logo";
	private static final String		AREA_BACKGROUND		                        = "area_background";
	private static final String 	AREA_PATIENT_DATA							= "area_patient_data";
	private static final String 	AREA_WOUND_DATA								= "area_wound_data";
	private static final String 	AREA_WOUND_DATA_TYPE						= "area_wound_data_type";
	private static final String 	AREA_WOUND_DATA_HEALING_FACTOR				= "area_wound_data_healing_factor";
	private static final String 	AREA_WOUND_DATA_LOCATION					= "area_wound_data_location";
	private static final String 	AREA_WOUND_PAIN_SENSITIVITY_TITLE			= "area_wound_pain_title_location";
	private static final String 	AREA_WOUND_PAIN_SENSITIVITY					= "area_wound_pain_location";
	private static final String 	AREA_CENTER_BORDER_LINE						= "area_center_border_line";
	private static final String 	AREA_WOUND_PHOTO_TITLE						= "area_wound_photo_title";
	private static final String 	AREA_WOUND_PHOTO							= "area_wound_photo";
	private static final String 	AREA_WOUND_SIZE								= "area_wound_size";
	private static final String 	AREA_WOUND_DISCRIPTION						= "area_wound_discription";
	private static final String 	AREA_WOUND_SURROUNDING						= "area_wound_surrounding";
	private static final String 	AREA_WOUND_EDGE								= "area_wound_edge";
	private static final String 	AREA_WOUND_GROUND							= "area_wound_ground";
	private static final String 	AREA_WOUND_EXUDATE							= "area_wound_exudate";
	private static final String 	AREA_WOUND_COMPLEMENT						= "area_wound_complement";
	private static final String 	AREA_WOUND_DISCRIPTION_BOTTOM_BORDER		= "area_wound_discription_bottom_border";
	private static final String 	AREA_WOUND_THERAPY							= "area_wound_therapy";
	private static final String 	AREA_WOUND_ADDITIONAL						= "area_wound_additional";
	private static final String 	AREA_WOUND_FOOTER							= "area_wound_footer";
	private static final String 	AREA_WOUND_SIGNATUR							= "area_wound_signatur";

	
	  
	/**
	 * Every size is written in millimetres and converted by `PdfUtils.getWidthFromMilliMeters`,
	 * which is used for heights as well as widths. Adding the left-column heights 30.5 + 5 + 10 +
	 * 9.5 + 10 + 5 + 60 gives 130 mm. The right column (5 + 60 + 5 + 25 + 25 + 10) also gives 130
	 * mm, so both columns end on the same line before the full-width therapy row.
	 */
	private static final float 		HEADER_HEIGHT			          			= PdfUtils.getWidthFromMilliMeters(25);
	private static final float 		LOGO_HEIGHT			          				= PdfUtils.getWidthFromMilliMeters(20);
	private static final float 		PATIENT_DATA_HEIGHT             			= PdfUtils.getWidthFromMilliMeters(30.5f);
	private static final float 		WOUND_DATA_HEIGHT                			= PdfUtils.getWidthFromMilliMeters(5);
	private static final float 		WOUND_DATA_TYPE_HEIGHT         				= PdfUtils.getWidthFromMilliMeters(10f);
	private static final float 		WOUND_DATA_HEALING_FACTOR_HEIGHT        	= PdfUtils.getWidthFromMilliMeters(9.5f);
	private static final float 		WOUND_DATA_LOCATION_HEIGHT             		= PdfUtils.getWidthFromMilliMeters(10);
	private static final float 		WOUND_DATA_PAIN_SENSITIVITY_HEIGHT      	= PdfUtils.getWidthFromMilliMeters(60);
	/**
	 * This height also sets the pain-sensitivity title row in the left column, not only the photo
	 * title row. Changing it moves both columns.
	 */
	private static final float 		WOUND_PHOTO_TILTE_HEIGHT                    = PdfUtils.getWidthFromMilliMeters(5);
	private static final float 		WOUND_PHOTO_HEIGHT                          = PdfUtils.getWidthFromMilliMeters(60);
	private static final float 		WOUND_DISCRIPTION_HEIGHT                    = PdfUtils.getWidthFromMilliMeters(5);
	private static final float 		WOUND_SURROUNDING_HEIGHT 					= PdfUtils.getWidthFromMilliMeters(25);
	private static final float 		WOUND_EDGE_HEIGHT							= PdfUtils.getWidthFromMilliMeters(25);
	private static final float 		WOUND_GROUND_HEIGHT 						= PdfUtils.getWidthFromMilliMeters(25);
	private static final float 		WOUND_EXUDATE_HEIGHT                        = PdfUtils.getWidthFromMilliMeters(25);
	private static final float 		WOUND_COMPLEMENT_HEIGHT                     = PdfUtils.getWidthFromMilliMeters(10);
	/**
	 * The therapy row (30 mm) and the additional row (5 mm) sit below both columns. Together they
	 * set the 35 mm that `preparePage` cuts off the bottom of the center line.
	 */
	private static final float 		WOUND_THERAPY_HEIGHT                     	= PdfUtils.getWidthFromMilliMeters(30);
	/**
	 * This 1 mm strip is placed at the same `y` as the complement row, so it overlaps that row's
	 * lowest millimetre instead of taking extra height.
	 */
	private static final float 		WOUND_DISCRIPTION_BOTTOM_BODER_HEIGHT		= PdfUtils.getWidthFromMilliMeters(1);
	private static final float 		WOUND_ADDITIONAL_HEIGHT                     = PdfUtils.getWidthFromMilliMeters(5);
	private static final float 		WOUND_FOOTER_HEIGHT                         = PdfUtils.getWidthFromMilliMeters(15);
	/**
	 * A width of 0 mm means the center-line area has no width. It only fixes an x position at the
	 * left column's right edge and a vertical span.
	 */
	private static final float 		CENER_BORDER_LINE_WIDTH			          	= PdfUtils.getWidthFromMilliMeters(0);
	
	/**
	 * The logo width is used to right-align the logo: its x is the inner right edge minus this
	 * width.
	 */
	private static final float 		 LOGO_WIDTH                  		  	  	  = PdfUtils.getWidthFromMilliMeters(40);
	private static final float 		WOUND_PHOTO_WIDTH                        = PdfUtils.getWidthFromMilliMeters(94); 	
	private static final float 		WOUND_SIZE_WIDTH                    	 = PdfUtils.getWidthFromMilliMeters(33.5f);
	/**
	 * The left and right columns together take 128 + 128.5 = 256.5 mm of the inner width. The
	 * right column starts exactly where the left one ends.
	 */
	private static final float      LEFT_SIDE_WIDTH		              		= PdfUtils.getWidthFromMilliMeters(128);
	private static final float      RIGHT_SIDE_WIDTH 		              	= PdfUtils.getWidthFromMilliMeters(128.5f);
	/**
	 * The two description half-widths are both 62 mm. The exudate area takes its width from the
	 * left constant, so the two halves stay equal only while these values match.
	 */
	private static final float      WOUND_DISCRIPTION_LEFT_WIDTH 		    = PdfUtils.getWidthFromMilliMeters(62);
	private static final float      WOUND_DISCRIPTION_RIGHT_WIDTH 		   	= PdfUtils.getWidthFromMilliMeters(62);
    /**
     * The therapy row is the inner width minus this value. The signature area fills the remaining
     * 50 mm on the same row.
     */
    private static final float 		WOUND_SIGNATUR_WIDTH                  	= PdfUtils.getWidthFromMilliMeters(50);
    private static final float 		WUNDHAUS_LOGO_WIDTH                  	= PdfUtils.getWidthFromMilliMeters(12);
	
	
	/**
	 * Keys under which callers store the two logo images. The logo content objects read them after
	 * receiving the template through `addData(this)`.
	 */
	public static final String DOCUMENT_WOUNDREPORT_LOGO_DATA				= "data_document_woundreport_logo";
	public static final String DOCUMENT_WOUNDREPORT_WUNDHAUS_LOGO_DATA		= "data_document_woundreport_wundhaus_logo";

	
	public static final String DOCUMENT_WOUNDREPORT_DATA                  	= "data_document_woundreport";
	
	/**
	 * Keys come in pairs. The `*_LOCA` key holds the printed label text, which `fillLocaData`
	 * sets. The matching `*_DATA` key holds the value for that label, and this class assigns no
	 * `*_DATA` value itself. A `*_LOCA` key without a `*_DATA` partner, such as this one, is a
	 * section heading.
	 */
	public static final String PATIENT_DATA_PATIENT_DATA_LOCA    			= "loca_patient_data_patient_data";  
	public static final String PATIENT_DATA_NAME_DATA           			= "data_patient_data_name";  
	public static final String PATIENT_DATA_NAME_LOCA           			= "loca_patient_data_name";  
	public static final String PATIENT_DATA_ADDRESS_DATA         			= "data_patient_data_address";  
	public static final String PATIENT_DATA_ADDRESS_LOCA         			= "loca_patient_data_address";  
	public static final String PATIENT_DATA_PHONE_DATA           			= "data_patient_data_phone";  
	public static final String PATIENT_DATA_PHONE_LOCA           		 	= "loca_patient_data_phone";  
	public static final String PATIENT_DATA_FREED_FROM_ADDITIONAL_PAYMENT_DATA    	 = "data_patient_data_freed_from_additional_payment";  
	public static final String PATIENT_DATA_FREED_FROM_ADDITIONAL_PAYMENT_LOCA     	 = "loca_patient_data_freed_from_additional_payment";  

	public static final String PATIENT_DATA_DOCTOR_DATA           			= "data_patient_data_doctor";  
	public static final String PATIENT_DATA_DOCTOR_LOCA                     = "loca_patient_data_doctor";  

	public static final String WOUND_DATA_WOUND_DATA_LOCA    			    = "loca_wound_data_wound_data";  

	public static final String WOUND_DATA_TYPE_DATA              			= "data_wound_data_type";  
	public static final String WOUND_DATA_TYPE_LOCA                 		= "loca_wound_data_type";  
	public static final String WOUND_DATA_HEALING_FACTOR_DATA             	= "data_wound_data_healing_factor";  
	public static final String WOUND_DATA_HEALING_FACTOR_LOCA               = "loca_wound_data_healing_factor";  
	public static final String WOUND_DATA_LOCATION_DATA                		= "data_wound_data_location";  
	public static final String WOUND_DATA_LOCATION_LOCA                   	= "loca_wound_data_location";  

	public static final String WOUND_DATA_PAIN_SENSITIVITY_LOCA             = "loca_wound_data_pain_sensitivity";  
	public static final String WOUND_DATA_PAIN_SENSITIVITY_QUALITY_DATA     = "data_wound_data_pain_sensitivity_quality";  
	public static final String WOUND_DATA_PAIN_SENSITIVITY_QUALITY_LOCA     = "loca_wound_data_pain_sensitivity_quality";  
	public static final String WOUND_DATA_PAIN_SENSITIVITY_QUANTITY_DATA    = "data_wound_data_pain_sensitivity_quantity";  
	public static final String WOUND_DATA_PAIN_SENSITIVITY_QUANTITY_LOCA    = "loca_wound_data_pain_sensitivity_quantity";  
	/**
	 * Pain-sensitivity image key. It has no `*_LOCA` partner, so no label text is registered for
	 * it.
	 */
	public static final String WOUND_DATA_PAIN_SENSITIVITY_IMAGE_DATA       = "data_wound_data_pain_sensitivity_image";  

	public static final String WOUND_DATA_PHOTO_DATA        				 = "data_wound_data_photo";  
	public static final String WOUND_DATA_PHOTO_LOCA                        = "loca_wound_data_photo"; 
	public static final String WOUND_DATA_LENGTH_DATA                        = "data_wound_data_length"; 
	public static final String WOUND_DATA_LENGTH_LOCA                        = "loca_wound_data_length"; 
	public static final String WOUND_DATA_WIDTH_DATA                         = "data_wound_data_width"; 
	public static final String WOUND_DATA_WIDTH_LOCA                         = "loca_wound_data_width"; 
	public static final String WOUND_DATA_DEPTH_DATA                         = "data_wound_data_depth"; 
	public static final String WOUND_DATA_DEPTH_LOCA                         = "loca_wound_data_depth"; 
	public static final String WOUND_DATA_POCKET_DATA                        = "data_wound_data_pocket"; 
	public static final String WOUND_DATA_POCKET_LOCA                        = "loca_wound_data_pocket"; 

	public static final String WOUND_DATA_DISCRIPTION_LOCA      	 = "loca_wound_data_discription";  

	public static final String WOUND_DATA_SURROUNDING_LOCA      	 = "loca_wound_data_surrounding";  
	/**
	 * The surrounding, edge, ground and exudate groups each start with a `*_LOCA` heading key and
	 * then list one data/label pair per option printed in that block.
	 */
	public static final String WOUND_DATA_SURROUNDING_PEAKY_DRY_DATA = "data_wound_data_surrounding_peaky_dry";  
	public static final String WOUND_DATA_SURROUNDING_PEAKY_DRY_LOCA = "loca_wound_data_surrounding_peaky_dry";  
	public static final String WOUND_DATA_SURROUNDING_DRY_LEPROSE_DATA = "data_wound_data_surrounding_dry_leprose";  
	public static final String WOUND_DATA_SURROUNDING_DRY_LEPROSE_LOCA = "loca_wound_data_surrounding_dry_leprose";   
	public static final String WOUND_DATA_SURROUNDING_MACERATED_DATA = "data_wound_data_surrounding_macerated";  
	public static final String WOUND_DATA_SURROUNDING_MACERATED_LOCA = "loca_wound_data_surrounding_macerated";  
	public static final String WOUND_DATA_SURROUNDING_EDEMATOUS_DATA = "data_wound_data_surrounding_edematous";  
	public static final String WOUND_DATA_SURROUNDING_EDEMATOUS_LOCA = "loca_wound_data_surrounding_edematous";  
	public static final String WOUND_DATA_SURROUNDING_INFLAMMATION_SIGN_DATA = "data_wound_data_surrounding_inflammation_sign";  
	public static final String WOUND_DATA_SURROUNDING_INFLAMMATION_SIGN_LOCA = "loca_wound_data_surrounding_inflammation_sign"; 

	public static final String WOUND_DATA_EDGE_LOCA             = "loca_wound_data_edge";  
	public static final String WOUND_DATA_EDGE_PLAIN_DATA       = "data_wound_data_edge_plain";  
	public static final String WOUND_DATA_EDGE_PLAIN_LOCA       = "loca_wound_data_edge_plain";  
	public static final String WOUND_DATA_EDGE_ROSY_DATA        = "data_wound_data_edge_rosy";  
	public static final String WOUND_DATA_EDGE_ROSY_LOCA        = "loca_wound_data_edge_rosy";  
	public static final String WOUND_DATA_EDGE_CURVED_DATA      = "data_wound_data_edge_curved";  
	public static final String WOUND_DATA_EDGE_CURVED_LOCA      = "loca_wound_data_edge_curved";  
	public static final String WOUND_DATA_EDGE_BARKY_DATA       = "data_wound_data_edge_barky";  
	public static final String WOUND_DATA_EDGE_BARKY_LOCA       = "loca_wound_data_edge_barky";  
	public static final String WOUND_DATA_EDGE_MACERATED_DATA   = "data_wound_data_edge_macerated";  
	public static final String WOUND_DATA_EDGE_MACERATED_LOCA   = "loca_wound_data_edge_macerated";  

	public static final String WOUND_DATA_GROUND_LOCA                 = "loca_wound_data_ground";  
	public static final String WOUND_DATA_GROUND_EPITHELIZING_DATA    = "data_wound_data_ground_epithelizing";  
	public static final String WOUND_DATA_GROUND_EPITHELIZING_LOCA    = "loca_wound_data_ground_epithelizing";  
	public static final String WOUND_DATA_GROUND_GRANULATING_DATA     = "data_wound_data_ground_granulating";  
	public static final String WOUND_DATA_GROUND_GRANULATING_LOCA     = "loca_wound_data_ground_granulating";  
	public static final String WOUND_DATA_GROUND_FIBRINOUS_DATA       = "data_wound_data_ground_fibrinous";  
	public static final String WOUND_DATA_GROUND_FIBRINOUS_LOCA       = "loca_wound_data_ground_fibrinous";  
	public static final String WOUND_DATA_GROUND_NECROSIS_DATA        = "data_wound_data_ground_necrosis";  
	public static final String WOUND_DATA_GROUND_NECROSIS_LOCA        = "loca_wound_data_ground_necrosis";  
	public static final String WOUND_DATA_GROUND_NECROTIC_DATA        = "data_wound_data_ground_necrotic";  
	public static final String WOUND_DATA_GROUND_NECROTIC_LOCA        = "loca_wound_data_ground_necrotic";  

	public static final String WOUND_DATA_EXUDATE_LOCA         = "loca_wound_data_exudate";  
	public static final String WOUND_DATA_EXUDATE_AMOUNT_DATA  = "data_wound_data_exudate_amount";  
	public static final String WOUND_DATA_EXUDATE_AMOUNT_LOCA  = "loca_wound_data_exudate_amount";  
	public static final String WOUND_DATA_EXUDATE_COLOR_DATA   = "data_wound_data_exudate_color";  
	public static final String WOUND_DATA_EXUDATE_COLOR_LOCA   = "loca_wound_data_exudate_color";  
	public static final String WOUND_DATA_EXUDATE_SMELL_DATA   = "data_wound_data_exudate_smell";  
	public static final String WOUND_DATA_EXUDATE_SMELL_LOCA   = "loca_wound_data_exudate_smell";  
	public static final String WOUND_DATA_EXUDATE_TEXTURE_DATA = "data_wound_data_exudate_texture";  
	public static final String WOUND_DATA_EXUDATE_TEXTURE_LOCA = "loca_wound_data_exudate_texture";  

	public static final String WOUND_DATA_COMPLEMENT_DATA      = "data_wound_data_complement";  
	public static final String WOUND_DATA_COMPLEMENT_LOCA      = "loca_wound_data_complement";  
	
	/**
	 * These strings are the exact map keys that the content classes look up. Any change here must
	 * match the strings the contents use, including letter case.
	 */
	public static final String WOUND_DATA_THERAPY_LOCA 			        = "loca_wound_data_Therapy";  
	public static final String WOUND_DATA_THERAPY_CLEANING_PRODUCTS_DATA = "data_wound_data_therapy_cleaning_products";  
	public static final String WOUND_DATA_THERAPY_CLEANING_PRODUCTS_LOCA = "loca_wound_data_therapy_cleaning_products";  
	public static final String WOUND_DATA_THERAPY_FILLING_PRODUCTS_DATA  = "data_wound_data_therapy_filling_filling";  
	public static final String WOUND_DATA_THERAPY_FILLING_PRODUCTS_LOCA  = "loca_wound_data_therapy_filling_filling";  
	public static final String WOUND_DATA_THERAPY_COVERING_PRODUCTS_DATA = "data_wound_data_therapy_covering_covering";  
	public static final String WOUND_DATA_THERAPY_COVERING_PRODUCTS_LOCA = "loca_wound_data_therapy_covering_covering";  
	public static final String WOUND_DATA_THERAPY_FIXING_PRODUCTS_DATA   = "data_wound_data_therapy_fixing_products";  
	public static final String WOUND_DATA_THERAPY_FIXING_PRODUCTS_LOCA   = "loca_wound_data_therapy_fixing_products";  
	public static final String WOUND_DATA_THERAPY_RATE_DATA              = "data_wound_data_therapy_rate";  
	public static final String WOUND_DATA_THERAPY_RATE_LOCA              = "loca_wound_data_therapy_rate";  

	public static final String WOUND_DATA_ADDITIONAL_DATA   = "data_wound_data_additional";  
	public static final String WOUND_DATA_ADDITIONAL_LOCA   = "loca_wound_data_additional";  

	public static final String WOUND_DATA_FOOTER_DATA   = "data_wound_data_footer";  
	public static final String WOUND_DATA_FOOTER_LOCA   = "loca_wound_data_footer";  

	
	/**
	 * Font identifiers that text configs refer to by name. `createLabelConfig` uses the bold one
	 * for labels.
	 */
	public static final String FONT_NAME_NORMAL 	= "normal";
	public static final String FONT_NAME_BOLD 		= "bold";
	public static final String FONT_NAME_ITALIC 	= "italic";
	
	/**
	 * Boxed `Boolean` with default `false`. The setter accepts `null`, and the getter then returns
	 * `null`.
	 */
	private Boolean additionalTextBold = false;
	
	/**
	 * Four millimetre values converted like the other constants. `preparePage` reads them back
	 * through `page.getPadding()`, so the top padding also sets the logo position and the footer
	 * y.
	 */
	private static final PdfPadding 			PAGE_DEFAULT_PADDING 				= new PdfPadding( //
			PdfUtils.getWidthFromMilliMeters(20), //
			PdfUtils.getWidthFromMilliMeters(25),
			PdfUtils.getWidthFromMilliMeters(20), //
			PdfUtils.getWidthFromMilliMeters(20));
	/**
	 * A single static page template shared by every instance of this class. It combines A4
	 * landscape with the padding above.
	 */
	private static final PageTemplate 			PAGE_TEMPLATE 						= new PageTemplate(//
			new PdfPage.PageConfig(PdfSize.A4_Landscape, PAGE_DEFAULT_PADDING), //
			0);
	/**
	 * Stays `null` until `setWorkerSign` is called. `render` passes it to the signature content in
	 * either case.
	 */
	private List<PdfDrawPoint> mWorkerSign;
	//@formatter:on
	public PdfWoundDocumentTemplate()
	{
		// The page template must be registered before `render` calls `addPage`. The labels are
		// filled here, at construction, so they are in the data map before any content reads it.
		addPageTemplate(PAGE_TEMPLATE);	
		fillLocaData();
	}

	/**
	 * Only stores the flag. Nothing in this class reads it apart from the getter.
	 */
	public void setAdditionalTextBold(Boolean additionalTextBold)
	{
		this.additionalTextBold = additionalTextBold;
	}
	
	public Boolean getAdditionalTextBold()
	{
		return additionalTextBold;
	}

	/**
	 * Keeps the caller's list reference as given. Later changes to that list before `render` are
	 * therefore seen by the signature content.
	 */
	public void setWorkerSign(List<PdfDrawPoint> worker)
	{
		mWorkerSign = worker;
	}

	/**
	 * Registers the printed label text for every `*_LOCA` key and sets no `*_DATA` value. It runs
	 * once from the constructor.
	 */
	private void fillLocaData()
	{
		addPairToDataMap(PATIENT_DATA_PATIENT_DATA_LOCA, "Patientendaten");
		addPairToDataMap(PATIENT_DATA_NAME_LOCA, "Vor-/Nachname:");
		addPairToDataMap(PATIENT_DATA_ADDRESS_LOCA, "Adresse:");
		addPairToDataMap(PATIENT_DATA_PHONE_LOCA, "Tel. - Nr.:");
		addPairToDataMap(PATIENT_DATA_FREED_FROM_ADDITIONAL_PAYMENT_LOCA, "Zuzahlungsbefreit:");
		addPairToDataMap(PATIENT_DATA_DOCTOR_LOCA, "Verordnender Arzt:");
		
		addPairToDataMap(WOUND_DATA_WOUND_DATA_LOCA, "Angaben zur Wunde");		
		addPairToDataMap(WOUND_DATA_TYPE_LOCA, "Wundart:");
		addPairToDataMap(WOUND_DATA_HEALING_FACTOR_LOCA, "Wundheilung beeinflussende Faktoren:");
		addPairToDataMap(WOUND_DATA_LOCATION_LOCA, "Wundlokalisation:");
		addPairToDataMap(WOUND_DATA_PAIN_SENSITIVITY_LOCA, "Schmerzempfinden");
		addPairToDataMap(WOUND_DATA_PAIN_SENSITIVITY_QUALITY_LOCA, "Schmerzqualität:");
		addPairToDataMap(WOUND_DATA_PAIN_SENSITIVITY_QUANTITY_LOCA, "Schmerzquantität:");
		addPairToDataMap(WOUND_DATA_PHOTO_LOCA, "Wundfoto");
		addPairToDataMap(WOUND_DATA_LENGTH_LOCA, "Länge (cm):");
		addPairToDataMap(WOUND_DATA_WIDTH_LOCA, "Breite (cm):");
		addPairToDataMap(WOUND_DATA_DEPTH_LOCA, "Tiefe (cm):");
		addPairToDataMap(WOUND_DATA_POCKET_LOCA, "Tasche (cm):");
		addPairToDataMap(WOUND_DATA_DISCRIPTION_LOCA, "Wundbeschreibung");
		addPairToDataMap(WOUND_DATA_SURROUNDING_LOCA, "Umgebung:");
		
		// Several option labels repeat, for example "mazeriert" under both a surrounding key and
		// an edge key. They are separate keys, so each block can be relabelled on its own.
		addPairToDataMap(WOUND_DATA_SURROUNDING_PEAKY_DRY_LOCA, "blass/trocken");
		addPairToDataMap(WOUND_DATA_SURROUNDING_DRY_LEPROSE_LOCA, "trocken/schuppig");
		addPairToDataMap(WOUND_DATA_SURROUNDING_MACERATED_LOCA, "mazeriert");
		addPairToDataMap(WOUND_DATA_SURROUNDING_EDEMATOUS_LOCA, "ödematös");
		addPairToDataMap(WOUND_DATA_SURROUNDING_INFLAMMATION_SIGN_LOCA, "Entzündungsz.");
		addPairToDataMap(WOUND_DATA_EDGE_LOCA, "Rand:");
		addPairToDataMap(WOUND_DATA_EDGE_PLAIN_LOCA, "flach");
		addPairToDataMap(WOUND_DATA_EDGE_ROSY_LOCA, "rosig");
		addPairToDataMap(WOUND_DATA_EDGE_CURVED_LOCA, "gewölbt");
		addPairToDataMap(WOUND_DATA_EDGE_BARKY_LOCA, "borkig");
		addPairToDataMap(WOUND_DATA_EDGE_MACERATED_LOCA, "mazeriert");
		addPairToDataMap(WOUND_DATA_GROUND_LOCA, "Grund:");
		addPairToDataMap(WOUND_DATA_GROUND_EPITHELIZING_LOCA, "epithelisierend");
		addPairToDataMap(WOUND_DATA_GROUND_GRANULATING_LOCA, "granulierend");
		addPairToDataMap(WOUND_DATA_GROUND_FIBRINOUS_LOCA, "fibrinös belegt");
		addPairToDataMap(WOUND_DATA_GROUND_NECROTIC_LOCA, "nekrotisch belegt");
		addPairToDataMap(WOUND_DATA_GROUND_NECROSIS_LOCA, "Nekrose weich/hart");
		addPairToDataMap(WOUND_DATA_EXUDATE_LOCA, "Exsudat:");
		addPairToDataMap(WOUND_DATA_EXUDATE_AMOUNT_LOCA, "Menge:");
		addPairToDataMap(WOUND_DATA_EXUDATE_COLOR_LOCA, "Farbe:");
		addPairToDataMap(WOUND_DATA_EXUDATE_SMELL_LOCA, "Geruch:");
		addPairToDataMap(WOUND_DATA_EXUDATE_TEXTURE_LOCA, "Konsist.:");
		addPairToDataMap(WOUND_DATA_COMPLEMENT_LOCA, "Ergänzung:");
		addPairToDataMap(WOUND_DATA_THERAPY_LOCA, "Therapievorschlag");
		addPairToDataMap(WOUND_DATA_THERAPY_CLEANING_PRODUCTS_LOCA, "Reinigung:");
		addPairToDataMap(WOUND_DATA_THERAPY_FILLING_PRODUCTS_LOCA, "Füllung (Hydrogel, Alginat,...):");
		addPairToDataMap(WOUND_DATA_THERAPY_COVERING_PRODUCTS_LOCA, "Abdeckung:");
		addPairToDataMap(WOUND_DATA_THERAPY_FIXING_PRODUCTS_LOCA, "Fixierung:");
		addPairToDataMap(WOUND_DATA_THERAPY_RATE_LOCA, "Frequenz:");
		addPairToDataMap(WOUND_DATA_ADDITIONAL_LOCA, "Besonderheiten");
		addPairToDataMap(WOUND_DATA_FOOTER_LOCA, "Therapie in Absprache mit dem verordnenden Arzt");
	}
	
	/**
	 * Divides a page into the named areas. It uses a coordinate system where `y` is each area's
	 * lower edge: the code subtracts a row's height from `y` before placing that row, so rows
	 * stack downward from the top of the inner area.
	 */
	@Override
	public void preparePage(PdfDocument document, PdfPage page)
	{
		// The base class prepares the page before any areas are added here.
		super.preparePage(document, page);
		
		PdfPadding pagePadding = page.getPadding();
		// Inner width and height are the page size minus the padding. The background, the center
		// line and the footer are derived from them.
		float pageInnerWidth = page.getInnerWidth();
		float pageInnerHeight = page.getInnerHeight();
		
		// create visible areas and assign to page
		float x = pagePadding.getLeft();
		// `x` starts at the left padding. `y` starts at the inner top edge, which is the page
		// height minus the top padding.
		float y = page.getHeight() - pagePadding.getTop();
		// The header ignores the top padding. It runs from the page's top edge down 25 mm and
		// spans the inner width from the left padding.
		PdfContentArea headerArea = new PdfContentArea(document, new PdfArea(x, page.getHeight() - HEADER_HEIGHT, pageInnerWidth, HEADER_HEIGHT));
		page.addContentArea(AREA_HEADER, headerArea);
		// Centers the 20 mm logos vertically inside the top padding. The bottom edge is the page
		// height minus 20 mm minus half of (top padding − 20 mm). With a 30 mm top padding, for
		// example, that leaves 5 mm above and 5 mm below each logo.
		float logoY = page.getHeight() - LOGO_HEIGHT - (pagePadding.getTop() - LOGO_HEIGHT) * 0.5f;
		// Right-aligned at the inner right edge: the left padding plus the inner width minus 40
		// mm.
		PdfContentArea logoArea = new PdfContentArea(document, new PdfArea(pagePadding.getLeft() + pageInnerWidth - LOGO_WIDTH, logoY, LOGO_WIDTH, LOGO_HEIGHT));
		page.addContentArea(AREA_LOGO, logoArea);
		// Left-aligned at the left padding. It shares the first logo's y and height but is only 12
		// mm wide.
		PdfContentArea wundhausLogoArea = new PdfContentArea(document, new PdfArea(pagePadding.getLeft(), logoY, WUNDHAUS_LOGO_WIDTH, LOGO_HEIGHT));
		page.addContentArea(AREA_WUNDHAUS_LOGO, wundhausLogoArea);
		
		
		// Background
		PdfContentArea backgroundArea = new PdfContentArea(document, new PdfArea(x, y - pageInnerHeight, pageInnerWidth, pageInnerHeight));
		// The background covers the whole inner rectangle, from `y − innerHeight` up to the inner
		// top edge.
		page.addContentArea(AREA_BACKGROUND, backgroundArea);
		
		//linke seite
		

		y -= PATIENT_DATA_HEIGHT;		
		// The left column starts here. Each row lowers `y` by its own height and then places a
		// `LEFT_SIDE_WIDTH` area at that new lower edge, so the row order in this code is the
		// top-to-bottom order on the page.
		PdfContentArea patientArea = new PdfContentArea(document, new PdfArea(x, y, LEFT_SIDE_WIDTH, PATIENT_DATA_HEIGHT));
        page.addContentArea(AREA_PATIENT_DATA, patientArea);
        
		y -= WOUND_DATA_HEIGHT;
		PdfContentArea woundeDataArea = new PdfContentArea(document, new PdfArea(x, y, LEFT_SIDE_WIDTH , WOUND_DATA_HEIGHT));
        page.addContentArea(AREA_WOUND_DATA, woundeDataArea);
        
		y -= WOUND_DATA_TYPE_HEIGHT;	
		PdfContentArea woundTypeArea = new PdfContentArea(document, new PdfArea(x, y, LEFT_SIDE_WIDTH, WOUND_DATA_TYPE_HEIGHT));
        page.addContentArea(AREA_WOUND_DATA_TYPE, woundTypeArea);
        
		y -= WOUND_DATA_HEALING_FACTOR_HEIGHT;		        
		PdfContentArea woundHealingFactorArea = new PdfContentArea(document, new PdfArea(x, y, LEFT_SIDE_WIDTH, WOUND_DATA_HEALING_FACTOR_HEIGHT));
        page.addContentArea(AREA_WOUND_DATA_HEALING_FACTOR, woundHealingFactorArea);
        
		y -= WOUND_DATA_LOCATION_HEIGHT;
		PdfContentArea woundLocationArea = new PdfContentArea(document, new PdfArea(x, y, LEFT_SIDE_WIDTH, WOUND_DATA_LOCATION_HEIGHT));
        page.addContentArea(AREA_WOUND_DATA_LOCATION, woundLocationArea);
        
		// The title row above the pain area borrows the photo title height (5 mm). Both column
		// headings therefore stay the same height.
		y -= WOUND_PHOTO_TILTE_HEIGHT;	        
		PdfContentArea woundPainSensivityTitleArea = new PdfContentArea(document, new PdfArea(x, y, LEFT_SIDE_WIDTH, WOUND_PHOTO_TILTE_HEIGHT));
        page.addContentArea(AREA_WOUND_PAIN_SENSITIVITY_TITLE, woundPainSensivityTitleArea);
        
        
		y -= WOUND_DATA_PAIN_SENSITIVITY_HEIGHT;	       
		// After this row, `y` is 130 mm below the inner top. That is the bottom of the left
		// column.
		PdfContentArea woundPainSensitivityArea = new PdfContentArea(document, new PdfArea(x, y, LEFT_SIDE_WIDTH, WOUND_DATA_PAIN_SENSITIVITY_HEIGHT));
        page.addContentArea(AREA_WOUND_PAIN_SENSITIVITY, woundPainSensitivityArea);
        
		// Moves `x` to the right edge of the left column. The center line and the whole right
		// column start at this x.
		x += LEFT_SIDE_WIDTH;	       
		// The center line runs from the inner top edge down to 35 mm above the inner bottom. The
		// 35 mm is the additional row plus the therapy row. Its lower end meets the top of the
		// therapy row only when the inner height equals the 165 mm stacked in total (130 mm for
		// the columns plus 35 mm).
		PdfContentArea centerBorderLineArea = new PdfContentArea(document, new PdfArea(x, page.getHeight() - pagePadding.getTop() - pageInnerHeight + WOUND_ADDITIONAL_HEIGHT + WOUND_THERAPY_HEIGHT , CENER_BORDER_LINE_WIDTH, pageInnerHeight - WOUND_ADDITIONAL_HEIGHT - WOUND_THERAPY_HEIGHT));
        page.addContentArea(AREA_CENTER_BORDER_LINE, centerBorderLineArea);
        
        
		// right
		
		y = page.getHeight() - pagePadding.getTop() - WOUND_PHOTO_TILTE_HEIGHT;
		// `y` restarts from the inner top edge for the right column. The left column's running
		// value is discarded here.
		PdfContentArea woundPhotoTitleArea = new PdfContentArea(document, new PdfArea(x, y, RIGHT_SIDE_WIDTH, WOUND_PHOTO_TILTE_HEIGHT));
        page.addContentArea(AREA_WOUND_PHOTO_TITLE, woundPhotoTitleArea);
        
		y -= WOUND_PHOTO_HEIGHT;	   
		// The photo takes the left 94 mm of the right column.
		PdfContentArea woundPhotoArea = new PdfContentArea(document, new PdfArea(x, y, WOUND_PHOTO_WIDTH, WOUND_PHOTO_HEIGHT));
        page.addContentArea(AREA_WOUND_PHOTO, woundPhotoArea);
       
		// The size block sits directly to the right of the photo at the same y and height. This
		// fills 94 + 33.5 = 127.5 mm of the 128.5 mm column.
		PdfContentArea woundSizeArea = new PdfContentArea(document, new PdfArea(WOUND_PHOTO_WIDTH + x, y, WOUND_SIZE_WIDTH, WOUND_PHOTO_HEIGHT));
        page.addContentArea(AREA_WOUND_SIZE, woundSizeArea);
 
		y -= WOUND_DISCRIPTION_HEIGHT;
        PdfContentArea woundDiscriptionArea = new PdfContentArea(document, new PdfArea(x, y, RIGHT_SIDE_WIDTH, WOUND_DISCRIPTION_HEIGHT));
        page.addContentArea(AREA_WOUND_DISCRIPTION, woundDiscriptionArea);
        
        y -= WOUND_SURROUNDING_HEIGHT;
        // Surrounding and edge form one row: both use this `y`, and only the surrounding height
        // moved it down.
        PdfContentArea woundSurroundingArea = new PdfContentArea(document, new PdfArea(x, y, WOUND_DISCRIPTION_LEFT_WIDTH, WOUND_SURROUNDING_HEIGHT));
        page.addContentArea(AREA_WOUND_SURROUNDING, woundSurroundingArea);
        
        // The edge area starts 10 units to the right of the surrounding area. That offset is added
        // as a raw number, without the millimetre conversion used everywhere else. Its height
        // comes from its own constant, which equals the surrounding height.
        PdfContentArea woundEdgeArea = new PdfContentArea(document, new PdfArea(WOUND_DISCRIPTION_LEFT_WIDTH + x + 10, y, WOUND_DISCRIPTION_RIGHT_WIDTH, WOUND_EDGE_HEIGHT));
        page.addContentArea(AREA_WOUND_EDGE, woundEdgeArea);
        
        y -= WOUND_GROUND_HEIGHT;
        // Ground and exudate form the next row. As above, only the ground height lowers `y`.
        PdfContentArea woundGroundArea = new PdfContentArea(document, new PdfArea(x, y, WOUND_DISCRIPTION_LEFT_WIDTH, WOUND_GROUND_HEIGHT));
        page.addContentArea(AREA_WOUND_GROUND, woundGroundArea);
        
        PdfContentArea woundExudateArea = new PdfContentArea(document, new PdfArea(WOUND_DISCRIPTION_LEFT_WIDTH + x + 10, y, WOUND_DISCRIPTION_LEFT_WIDTH, WOUND_EXUDATE_HEIGHT));
        page.addContentArea(AREA_WOUND_EXUDATE, woundExudateArea);
        
        y -= WOUND_COMPLEMENT_HEIGHT;
        // The complement row spans the full right column.
        PdfContentArea woundDiscriptionComplemen = new PdfContentArea(document, new PdfArea(x, y, RIGHT_SIDE_WIDTH, WOUND_COMPLEMENT_HEIGHT));
        page.addContentArea(AREA_WOUND_COMPLEMENT, woundDiscriptionComplemen);
        
        // Placed at the same lower edge as the complement row, so this 1 mm strip lies inside the
        // complement row's bottom millimetre.
        PdfContentArea woundDiscriptionBootomBorder = new PdfContentArea(document, new PdfArea(x, y, RIGHT_SIDE_WIDTH, WOUND_DISCRIPTION_BOTTOM_BODER_HEIGHT));
        page.addContentArea(AREA_WOUND_DISCRIPTION_BOTTOM_BORDER, woundDiscriptionBootomBorder);
        
        // `y` becomes 160 mm below the inner top. `x` returns to the left padding because the
        // remaining rows span the full inner width.
        y -= WOUND_THERAPY_HEIGHT;
        x = pagePadding.getLeft();
        PdfContentArea woundTherapyArea = new PdfContentArea(document, new PdfArea(x, y, pageInnerWidth - WOUND_SIGNATUR_WIDTH, WOUND_THERAPY_HEIGHT));
        page.addContentArea(AREA_WOUND_THERAPY, woundTherapyArea);
        
        
        // The signature area sits on the therapy row at the inner right edge and shares the
        // therapy height.
        PdfContentArea woundSignaturArea = new PdfContentArea(document, new PdfArea(x + pageInnerWidth - WOUND_SIGNATUR_WIDTH, y, WOUND_SIGNATUR_WIDTH, WOUND_THERAPY_HEIGHT));
        page.addContentArea(AREA_WOUND_SIGNATUR, woundSignaturArea);
        
        y -= WOUND_ADDITIONAL_HEIGHT;
        // The additional row is the last inner row. Its lower edge is 165 mm below the inner top.
        PdfContentArea woundAdditionalArea = new PdfContentArea(document, new PdfArea(x, y, pageInnerWidth, WOUND_ADDITIONAL_HEIGHT));
        page.addContentArea(AREA_WOUND_ADDITIONAL, woundAdditionalArea);
        
        // The footer is placed directly below the inner area, inside the bottom padding. It is
        // computed from the inner height rather than from the running `y`.
        y = page.getHeight() - pagePadding.getTop() - pageInnerHeight - WOUND_FOOTER_HEIGHT;
        PdfContentArea woundFooterArea = new PdfContentArea(document, new PdfArea(x, y, pageInnerWidth, WOUND_FOOTER_HEIGHT));
        page.addContentArea(AREA_WOUND_FOOTER, woundFooterArea);
	}
	
	/**
	 * Builds a fresh config on each call, so callers can change it without affecting others. It
	 * sets a bold 9-size font, 2 units of left/right padding and top-aligned text.
	 */
	protected PdfTextContent.TextContentConfig createLabelConfig()
	{
		PdfTextContent.TextContentConfig config = new PdfTextContent.TextContentConfig();
		config.fontName = FONT_NAME_BOLD;
		config.fontSize = 9;
		config.padding.setLeftRight(2);
		config.textVerticalAligment = PdfTextContent.VerticalAligment.Top;
		// Starts from a border with zero width on every side and then sets only the top to 0.5.
		// Labels built with this config are therefore separated by a single top rule.
		config.border = new PdfBorder(0);
		config.border.setTopWidth(0.5f);		
		return config;
	}
	
	@Override
	public void render(PdfDocument document) throws Exception
	{
		// create first page
		
		addPage(document);
		// `addPage` comes first so that a page exists before any content is bound to an area name.
		// The background, center line and description border are added first and receive no data.
		PdfWoundDocumentBackgroundContent background = new PdfWoundDocumentBackgroundContent(document, AREA_BACKGROUND);
		addStaticContent(background);
		
		
		PdfWoundDocumentCenterBorderLineContent centerBoderLine = new PdfWoundDocumentCenterBorderLineContent(document, AREA_CENTER_BORDER_LINE);
		addStaticContent(centerBoderLine);
		
		PdfWoundDocumentWoundDiscriptionFooterBoderContent discriptionBottomBoder = new PdfWoundDocumentWoundDiscriptionFooterBoderContent(document, AREA_WOUND_DISCRIPTION_BOTTOM_BORDER);
		addStaticContent(discriptionBottomBoder);
		
		PdfWoundDocumentHeadContent headContent = new PdfWoundDocumentHeadContent(document, AREA_HEADER);
		// `addData(this)` passes the whole template. The content picks the keys it needs from the
		// data map.
		headContent.addData(this);
		addStaticContent(headContent);

		PdfWoundDocumentLogoContent logoContent = new PdfWoundDocumentLogoContent(document, AREA_LOGO);
		logoContent.addData(this);
		addStaticContent(logoContent);

		PdfWoundDocumentWundhausLogoContent wundhausLogoContent = new PdfWoundDocumentWundhausLogoContent(document, AREA_WUNDHAUS_LOGO);
		wundhausLogoContent.addData(this);
		addStaticContent(wundhausLogoContent);
 		

		// patient data
		PdfWoundDocumentPatientDataContent patientContent = new PdfWoundDocumentPatientDataContent(document, AREA_PATIENT_DATA);
		patientContent.addData(this);
		addStaticContent(patientContent);
	
		//Wound
		PdfWoundDocumentWoundContent woundDataContent = new PdfWoundDocumentWoundContent(document, AREA_WOUND_DATA);
		woundDataContent.addData(this);
		addStaticContent(woundDataContent);

		PdfWoundDocumentWoundDataTypeContent woundTypeContent = new PdfWoundDocumentWoundDataTypeContent(document, AREA_WOUND_DATA_TYPE);
		woundTypeContent.addData(this);
		addStaticContent(woundTypeContent);

		PdfWoundDocumentWoundDataHealingFactorContent woundHealingFactorContent = new PdfWoundDocumentWoundDataHealingFactorContent(document, AREA_WOUND_DATA_HEALING_FACTOR);
		woundHealingFactorContent.addData(this);
		addStaticContent(woundHealingFactorContent);

		PdfWoundDocumentWoundDataLocationContent woundDekubitusLocation = new PdfWoundDocumentWoundDataLocationContent(document, AREA_WOUND_DATA_LOCATION);
		woundDekubitusLocation.addData(this);
		addStaticContent(woundDekubitusLocation);

		// The pain-sensitivity title gets a border with only a 0.5 top rule, matching the rule
		// style of `createLabelConfig`.
		PdfBorder border = new PdfBorder(0);
		border.setTopWidth(0.5f);
		// The standalone title content takes the label key to print,
		// `WOUND_DATA_PAIN_SENSITIVITY_LOCA`, plus the border to draw.
		PdfWoundDocumentStandaloneTitleContent woundDekubitusPainSensitivityTitle = new PdfWoundDocumentStandaloneTitleContent(document, AREA_WOUND_PAIN_SENSITIVITY_TITLE, WOUND_DATA_PAIN_SENSITIVITY_LOCA, border);
		woundDekubitusPainSensitivityTitle.addData(this);
		addStaticContent(woundDekubitusPainSensitivityTitle);

		PdfWoundDocumentPainSensitivityContent woundDekubitusPainSensitivity = new PdfWoundDocumentPainSensitivityContent(document, AREA_WOUND_PAIN_SENSITIVITY);
		woundDekubitusPainSensitivity.addData(this);		
		addStaticContent(woundDekubitusPainSensitivity);

		//Photo
		PdfWoundDocumentStandaloneTitleContent woundPhotoTitle = new PdfWoundDocumentStandaloneTitleContent(document, AREA_WOUND_PHOTO_TITLE, WOUND_DATA_PHOTO_LOCA , null);
		// The photo title receives a `null` border, unlike the pain-sensitivity title.
		woundPhotoTitle.addData(this);
		addStaticContent(woundPhotoTitle);

		PdfWoundDocumentWoundPhotoContent woundPhoto = new PdfWoundDocumentWoundPhotoContent(document, AREA_WOUND_PHOTO);		
		woundPhoto.addData(this);
		addStaticContent(woundPhoto);

		//Size
		PdfWoundDocumentWoundSizeContent woundSize = new PdfWoundDocumentWoundSizeContent(document, AREA_WOUND_SIZE);		
		woundSize.addData(this);
		addStaticContent(woundSize);
		
		
		
		//Discription
		PdfWoundDocumentWoundDiscriptionContent woundDiscription = new PdfWoundDocumentWoundDiscriptionContent(document, AREA_WOUND_DISCRIPTION);		
		woundDiscription.addData(this);
		addStaticContent(woundDiscription);

		//Surrounding
		PdfWoundDocumentWoundDiscriptionSurroundingContent woundSurrounding = new PdfWoundDocumentWoundDiscriptionSurroundingContent(document, AREA_WOUND_SURROUNDING);		
		woundSurrounding.addData(this);
		addStaticContent(woundSurrounding);

		//Edge
		PdfWoundDocumentWoundDiscriptionEdgeContent woundEdge = new PdfWoundDocumentWoundDiscriptionEdgeContent(document, AREA_WOUND_EDGE);		
		woundEdge.addData(this);
		addStaticContent(woundEdge);

		//Ground
		PdfWoundDocumentWoundDiscriptionGroundContent woundGround = new PdfWoundDocumentWoundDiscriptionGroundContent(document, AREA_WOUND_GROUND);		
		woundGround.addData(this);
		addStaticContent(woundGround);

		//Exudate
		PdfWoundDocumentWoundDiscriptionExudateContent woundExudate = new PdfWoundDocumentWoundDiscriptionExudateContent(document, AREA_WOUND_EXUDATE);		
		woundExudate.addData(this);
		addStaticContent(woundExudate);

		//Complement
		PdfWoundDocumentWoundDiscriptionComplementContent woundComplement = new PdfWoundDocumentWoundDiscriptionComplementContent(document, AREA_WOUND_COMPLEMENT);		
		woundComplement.addData(this);
		addStaticContent(woundComplement);

		//Therapy
		PdfWoundDocumentWoundTherapyContent woundTherapy = new PdfWoundDocumentWoundTherapyContent(document, AREA_WOUND_THERAPY);		
		woundTherapy.addData(this);
		addStaticContent(woundTherapy);

		
		//Additional
		PdfWoundDocumentAdditionalContent woundAdditional = new PdfWoundDocumentAdditionalContent(document, AREA_WOUND_ADDITIONAL);		
		woundAdditional.addData(this);
		addStaticContent(woundAdditional);
		
		//Footer
		PdfWoundDocumentFooterContent woundFooter = new PdfWoundDocumentFooterContent(document, AREA_WOUND_FOOTER);		
		woundFooter.addData(this);
		addStaticContent(woundFooter);
		
		
		//Sigature
      	PdfWoundDocumentSignatureContent sign = new PdfWoundDocumentSignatureContent(document, AREA_WOUND_SIGNATUR , mWorkerSign);
		// The signature content gets the worker signature points directly through its constructor,
		// possibly `null`, and receives no `addData` call.
		addStaticContent(sign);
		
		// Called last, after every static content has been added.
		super.render(document);
	}
}
