package de.ralvono.aoe.pdf;

import java.util.List;

/**
 * Unit conversion and line handling shared by the pdf contents.
 */
public class PdfUtils {

    /**
     * PDF units are points, 72 to the inch, and an inch is 25.4 mm.
     */
    private static final float POINTS_PER_MILLIMETER = 72f / 25.4f;

    /**
     * The fonts have no glyph for a tab, so each one becomes this many spaces.
     */
    private static final String TABULATION_REPLACEMENT = "    ";

    /**
     * Converts millimetres to PDF points. It serves for heights as well as widths, e.g. 25.4 mm
     * gives 72.
     */
    public static float getWidthFromMilliMeters(float milliMeters) {
        return milliMeters * POINTS_PER_MILLIMETER;
    }

    /**
     * Splits the text at each line break. Empty lines are kept, so "a\n" gives two lines, the
     * same count PdfTextContent takes from its line breaks.
     */
    public static String[] splitText(String text) {
        return text.split("\n", -1);
    }

    /**
     * Joins the lines with line breaks, the reverse of splitText.
     */
    public static String joinText(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String line : lines) {
            // Checked by flag, not by length, so a leading empty line keeps its break.
            if (!first) {
                builder.append('\n');
            }
            builder.append(line);
            first = false;
        }
        return builder.toString();
    }

    public static String replaceTabulation(String text) {
        return text.replace("\t", TABULATION_REPLACEMENT);
    }
}
