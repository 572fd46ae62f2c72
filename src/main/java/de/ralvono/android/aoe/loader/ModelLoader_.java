/*
 * Concrete subclass of ModelLoader created through getInstance_ that keeps the context it was
 * built with; rebind swaps in a new context and reruns the empty init_ step.
 */
package de.ralvono.android.aoe.loader;

import android.content.Context;

public final class ModelLoader_<T>
    extends ModelLoader<T>
{


    private Context context_;

    private ModelLoader_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static <T> ModelLoader_<T> getInstance_(Context context) {
        return new ModelLoader_<T>(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
