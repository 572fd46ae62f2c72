/*
 * Auto-complete field for models that turns a chosen suggestion into text through an optional
 * ModelConverter and can split its input with one of three tokenizers. AllTokenizer treats the
 * whole text as one entry, SpaceTokenizer splits on spaces and NewLineTokenizer splits on line
 * breaks.
 */
package de.ralvono.android.aoe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class ModelAutoCompleteTextView extends MultiAutoCompleteTextView {
    private boolean appendSpace = true;
    protected ModelConverter<Object> mConverter;
    
    public ModelAutoCompleteTextView(Context context) {
        super(context);
    }

    public ModelAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModelAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        CharSequence sequence;
        // Without a converter the base class's conversion is used; with appendSpace, the default,
        // a space follows the text, so "abc" becomes "abc ".
        if (mConverter != null) {
            sequence = mConverter.getString(selectedItem);
        } else {
            sequence = super.convertSelectionToString(selectedItem);
        }
        if (appendSpace) {
            sequence += " ";
        }
        return sequence;
    }

    /**
     * The converter is stored unchecked as taking Object, so it must accept the item type the
     * adapter supplies, or a ClassCastException follows at conversion.
     */
    public void setModelConverter(ModelConverter<?> converter) {
        mConverter = (ModelConverter<Object>)converter;
    }

    public void setAppendSpace(boolean append) {
        appendSpace = append;
    }

    @Override
    public int getThreshold() {
        // Reports a threshold of one character, whatever setThreshold was given.
        return 1;
    }

    public static interface ModelConverter<T> {
        public CharSequence getString(T model);
    }

    /**
     * Treats the whole text as a single token
     */
    public static class AllTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Tokens start at 0 and end at the text's length, so a completion replaces everything
            // typed.
            return 0;
        }

        @Override
        public int findTokenEnd(CharSequence charSequence, int i) {
            return charSequence != null ? charSequence.length() : 0;
        }

        @Override
        public CharSequence terminateToken(CharSequence charSequence) {
            // Returns the completion unchanged, adding no separator.
            return charSequence;
        }   
    }
    
    /**
     * Tokens separated by Spaces
     */
    public static class SpaceTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            // Walks back to just after the nearest space or newline; for "ab cd" with cursor 5 the
            // start is 3.
            while (i > 0 && text.charAt(i - 1) != ' ' && text.charAt(i - 1) != '\n') {
                i--;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            // Only a space ends the token on this side.
            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text != null ? text.toString() : "";
        }
    }

    /**
     * Tokens separated by LineBreaks
     */
    public static class NewLineTokenizer implements Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            // Walks back to just after the previous newline, then skips leading spaces without
            // passing the cursor: for "ab\n  cd" with cursor 7, the first loop stops at 3 and the
            // second at 5.
            while (i > 0 && text.charAt(i - 1) != '\n') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == '\n') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text != null ? text.toString() : "";
        }
    }

}
