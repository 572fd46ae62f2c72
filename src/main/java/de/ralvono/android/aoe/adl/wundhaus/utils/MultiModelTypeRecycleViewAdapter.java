/*
 * Lays out a RecyclerView as one flat sequence: the pre views come first, then for each of mNum
 * sections a header row, that section's model rows and a button row, and finally the post views.
 * Every position lookup walks the sections in order and adds each list's size plus two for its
 * header and button. So any position depends on the current size of mPreList and of every earlier
 * list. Subclasses supply the header, button and model holders and their binding. The add and
 * remove methods change a list first, then pass the adapter position to overridable onAfter hooks
 * that send the matching notify call.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * With one pre view and sections of sizes 2 and 0, position 0 is the pre view, 1 is header 0, 2
 * and 3 are models, 4 is button 0, 5 is header 1, 6 is button 1, and 7 onward are post views.
 */
public abstract class MultiModelTypeRecycleViewAdapter<T> extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder, so they
     * must stay distinct.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_BUTTON = 1;
    public static final int VIEW_TYPE_MODEL = 2;
    public static final int VIEW_TYPE_PRE = 3;
    public static final int VIEW_TYPE_POST = 4;

    protected Context mContext;
    /**
     * Number of sections; the constructor creates this many lists in mLists, and every loop walks
     * section indices 0 to mNum-1.
     */
    protected int mNum;
    /**
     * One model list per section, indexed by the section number num.
     */
    protected ArrayList<ArrayList<T>> mLists;
    /**
     * Views shown before the first header; a view's index here equals its adapter position.
     */
    protected ArrayList<View> mPreList;
    /**
     * Views shown after the last button; index 0 sits at position mPreList.size() + 2*mNum +
     * getModelCount().
     */
    protected ArrayList<View> mPostList;

    /**
     * Rejects a non-positive section count or a null context before any field is set, then fills
     * mLists with num empty lists so get(i) works for every section.
     */
    public MultiModelTypeRecycleViewAdapter(Context context, int num) {
        if (num <= 0) {
            throw new IllegalArgumentException("num must be greater than 0");
        }

        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        mContext = context;
        mPreList = new ArrayList<>();
        mPostList = new ArrayList<>();
        mNum = num;
        mLists = new ArrayList<>(mNum);
        for (int i = 0; i < mNum; ++i) {
            mLists.add(i, new ArrayList<T>());
        }
    }

    //find out different type for every element in list with data
    @Override
    public int getItemViewType(int position) {
        //find out which view type is it from given position

        //There are no model elements in mPreList
        if(mPreList.size() <= position)
        {
            // Positions below the pre list size were handled above; this first pass jumps from
            // header to header, each section taking its list size plus two rows.
            int ctr = mPreList.size();
            for (int i = 0; i < mNum; i++) {
                if (position == ctr) {
                    return VIEW_TYPE_HEADER;
                }

                ctr += mLists.get(i).size() + 2;
            }

            // The second pass restarts at the first header and steps to each button, which lies
            // list size plus one after its header; the post-increment moves ctr past the button so
            // the next step lands on the next button.
            ctr = mPreList.size();
            for (int i = 0; i < mNum; i++) {
                ctr += mLists.get(i).size() + 1;

                if (position == ctr++) {
                    return VIEW_TYPE_BUTTON;
                }
            }

            // After the loop ctr is the first post position, mPreList.size() + 2*mNum + all
            // models; anything before it that matched neither a header nor a button is a model
            // row.
            if(ctr <= position)
            {
                return VIEW_TYPE_POST;
            }

            return VIEW_TYPE_MODEL;
        }

        return VIEW_TYPE_PRE;
    }

    /**
     * Uses the same header walk as getItemViewType and is true only when position equals some
     * section's header.
     */
    public boolean isHeaderPosition(int position) {
        int ctr = mPreList.size();
        for (int i = 0; i < mNum; i++) {
            if (position == ctr) {
                return true;
            }

            ctr += mLists.get(i).size() + 2;
        }

        return false;
    }

    /**
     * Sums earlier sections only, so the result does not depend on section num's own size; num
     * outside 0 to mNum-1 gives -1.
     */
    public int getHeaderPosition(int num) {
        int ctr = mPreList.size();
        for (int i = 0; i < mNum; i++) {
            if (i == num) {
                return ctr;
            }

            ctr += mLists.get(i).size() + 2;
        }

        return -1;
    }

    /**
     * Inverse of getHeaderPosition: returns the section number for an exact header position,
     * otherwise -1.
     */
    public int getHeaderNum(int position) {
        int ctr = mPreList.size();
        for (int i = 0; i < mNum; i++) {
            if (position == ctr) {
                return i;
            }

            ctr += mLists.get(i).size() + 2;
        }

        return -1;
    }

    /**
     * A button lies after its header and all its models; with no pre views and sizes 3 and 1,
     * button 0 is at 4 and button 1 at 5+1+1 = 7.
     */
    public int getButtonPosition(int num) {
        int ctr = mPreList.size();
        for (int i = 0; i < mNum; i++) {
            ctr += mLists.get(i).size() + 1;
            if (i == num) {
                return ctr;
            }

            // Steps past this button so ctr lands on the next section's header.
            ++ctr;
        }

        return -1;
    }

    /**
     * True only for exact button positions; ctr++ moves past each button after the comparison.
     */
    public boolean isButtonPosition(int position) {
        int ctr = mPreList.size();
        for (int i = 0; i < mNum; i++) {
            ctr += mLists.get(i).size() + 1;
            if (position == ctr++) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the section number for an exact button position, otherwise -1.
     */
    public int getButtonNum(int position) {
        int ctr = mPreList.size();
        for (int i = 0; i < mNum; i++) {
            ctr += mLists.get(i).size() + 1;
            if (position == ctr++) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first section whose button is at or after position, which is the section a model
     * row belongs to. With no pre views and sizes 3 and 1, positions 1 to 3 give 0 and position 6
     * gives 1; anything past the last button gives -1.
     */
    public int getModelNum(int position) {
        int ctr = mPreList.size();
        for (int i = 0; i < mNum; i++) {
            ctr += mLists.get(i).size() + 1;
            if (position <= ctr++) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Searches each list by equals in section order and returns the first match as header position
     * + index + 1, or -1 when no list contains the model.
     */
    public int getModelPosition(T model) {
        int ctr = mPreList.size();
        for (int num = 0; num < mNum; ++num) {
            int pos = mLists.get(num).indexOf(model);
            if (pos >= 0) {
                return ctr + pos + 1;
            }

            ctr += mLists.get(num).size() + 2;
        }

        return -1;
    }

    /**
     * Turns an adapter position into a list index: the section comes from getModelNum, and index =
     * position - header position - 1. With one pre view and sizes 2 and 0, position 3 gives
     * section 0, header 1, index 1.
     */
    public T getModel(int position) {
        int num = getModelNum(position);

        int ctr = getHeaderPosition(num);

        ctr = position - ctr -1;

        return getModel(num, ctr);
    }

    public T getModel(int num, int pos) {
        return mLists.get(num).get(pos);
    }

    /**
     * Inserts into the list first; the header position depends only on earlier sections, so
     * computing it after the insert still gives the right row.
     */
    public void addModel(int num, int pos, T model) {
        mLists.get(num).add(pos, model);
        int position = getHeaderPosition(num) + pos + 1;
        onAfterAddModel(num, position, pos, model);
    }

    /**
     * Appends at the end of section num.
     */
    public void addModel(int num, T model) {
        addModel(num, mLists.get(num).size(), model);
    }

    /**
     * Appends to the first section.
     */
    public void addModel(T model) {
        addModel(0, model);
    }

    /**
     * Header position and old size are read before addAll; with the header at 1 and 2 existing
     * models, the first added model lands at 1+2+1 = 4.
     */
    public void addAll(int num, List<T> models) {
        int start = getHeaderPosition(num);
        int pos = mLists.get(num).size();
        mLists.get(num).addAll(models);
        onAfterAddAllModel(num, start + pos + 1, pos, models);
    }

    /**
     * Position and index are read before removal, while the model still occupies its row; remove
     * by equals drops the first equal element.
     */
    public void removeModel(T model) {
        int position = getModelPosition(model);
        int num = getModelNum(position);
        int pos = mLists.get(num).indexOf(model);
        mLists.get(num).remove(model);
        onAfterRemoveModel(num, position, pos, model);
    }

    /**
     * Reads the model at the index before removing it so the hook still receives it.
     */
    public void removeModel(int num, int pos) {
        T model = mLists.get(num).get(pos);
        int position = getHeaderPosition(num) + pos + 1;
        mLists.get(num).remove(pos);
        onAfterRemoveModel(num, position, pos, model);
    }

    /**
     * getModel and getModelNum run before the list changes, so they see the old layout.
     */
    public void removeModel(int position) {
        T model = getModel(position);
        int num = getModelNum(position);
        int pos = position - getHeaderPosition(num) - 1;
        mLists.get(num).remove(pos);
        onAfterRemoveModel(num, position, pos, model);
    }

    /**
     * Searches only section num and logs the computed values at debug level before removing.
     */
    public void removeModel(int num, T model) {
        int pos = mLists.get(num).indexOf(model);
        int position = getHeaderPosition(num) + pos + 1;
        Log.d("DEBUG", "num=" + num + " position=" + position + " index=" + pos + " model=" + model);
        mLists.get(num).remove(model);

        onAfterRemoveModel(num, position, pos, model);
    }

    /**
     * Pre views occupy positions 0 to size-1, so the list index is also the adapter position to
     * notify.
     */
    public void addPre(View view, int pos)
    {
        mPreList.add(pos, view);
        notifyItemInserted(pos);
    }

    public void addPre(View view)
    {
        addPre(view, mPreList.size());
    }

    /**
     * Post index pos follows all pre views, two rows per section and every model; one pre view,
     * two sections and 3 models give position 1+4+3 = 8 for pos 0.
     */
    public void addPost(View view, int pos)
    {
        mPostList.add(pos, view);
        notifyItemInserted(mPreList.size() + (mNum*2) + getModelCount() + pos);
    }

    public void addPost(View view)
    {
        addPost(view, mPostList.size());
    }

    //similar with the usual adapter
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header, button and model holders come from the subclass, pre and post holders default to
        // empty wrappers, and any other code throws.
        RecyclerView.ViewHolder ret = null;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                ret = getHeaderHolder();
                break;

            case VIEW_TYPE_BUTTON:
                ret = getButtonHolder();
                break;

            case VIEW_TYPE_MODEL:
                ret = getModelHolder();
                break;

            case VIEW_TYPE_PRE:
                ret = getPreHolder();
                break;

            case VIEW_TYPE_POST:
                ret = getPostHolder();
                break;

            default:
                throw new IllegalArgumentException("view type `" + viewType + "' not supported");
        }

        return ret;
    }

    /**
     * These factories receive no parent, so getContext supplies a context.
     */
    abstract public RecyclerView.ViewHolder getHeaderHolder();
    abstract public RecyclerView.ViewHolder getButtonHolder();
    abstract public RecyclerView.ViewHolder getModelHolder();

    /**
     * True for positions before the first header.
     */
    public boolean isPrePosition(int position)
    {
        return position < mPreList.size();
    }

    /**
     * True from the first post position onward, that is pre views plus header and button rows plus
     * models.
     */
    public boolean isPostPosition(int position)
    {
        return mPreList.size() + (mNum*2) + getModelCount() <= position;
    }

    /**
     * Recounts every section's size on each call.
     */
    public int getModelCount()
    {
        int ctr = 0;
        for (int i = 0; i < mNum; i++) {
            ctr += mLists.get(i).size();
        }

        return ctr;
    }

    /**
     * Pre is checked first, because the header and button walks start after the pre views; then
     * exact header and button matches, then the post range, and whatever is left is a model row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(isPrePosition(position))
        {
            bindPre(holder, position, position, mPreList.get(position));
        }
        else if (isHeaderPosition(position)) {
            bindHeader(holder, position, getHeaderNum(position));
        } else if (isButtonPosition(position)) {
            bindButton(holder, position, getButtonNum(position));
        }
        else if (isPostPosition(position)) {
            int pos = position - (mPreList.size() + (mNum*2) + getModelCount());
            bindPost(holder, position, pos, mPostList.get(pos));
        }
        else {
            T model = getModel(position);
            bindModel(holder, position, getModelNum(position), model);
        }
    }

    /**
     * Two rows per section plus pre, post and all models; one pre view, no post views and sizes 2
     * and 0 give 4+1+0+2 = 7.
     */
    @Override
    public int getItemCount() {
        int num = (mNum * 2) + mPreList.size() + mPostList.size();

        for (int i = 0; i < mNum; i++) {
            num += mLists.get(i).size();
        }

        return num;
    }

    /**
     * Builds an empty full-width wrapper; bindPre attaches the actual view later, so one holder
     * can show any pre view. ViewHolder is abstract, hence the empty anonymous subclass.
     */
    public RecyclerView.ViewHolder getPreHolder()
    {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(lp);

        return new RecyclerView.ViewHolder(layout) {
        };
    }

    /**
     * Same empty wrapper as getPreHolder, filled later by bindPost.
     */
    public RecyclerView.ViewHolder getPostHolder()
    {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(lp);

        return new RecyclerView.ViewHolder(layout) {
        };
    }

    /**
     * Clears whatever a recycled holder showed, then detaches the view from any earlier parent
     * before adding it, since Android throws when a view that already has a parent is added to
     * another group.
     */
    public void bindPre(RecyclerView.ViewHolder holder, int position, int pos, View view)
    {
        ((ViewGroup)holder.itemView).removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ((ViewGroup)holder.itemView).addView(view);
    }

    /**
     * Same reattach steps as bindPre, for a post view.
     */
    public void bindPost(RecyclerView.ViewHolder holder, int position, int pos, View view)
    {
        ((ViewGroup)holder.itemView).removeAllViews();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ((ViewGroup)holder.itemView).addView(view);
    }

    /**
     * num is the section number and position the adapter position.
     */
    abstract public void bindHeader(RecyclerView.ViewHolder holder, int position, int num);
    abstract public void bindButton(RecyclerView.ViewHolder holder, int position, int num);
    abstract public void bindModel(RecyclerView.ViewHolder holder, int position, int num, T model);

    public Context getContext() {
        return mContext;
    }


    /**
     * Called after a list changes: num is the section, position the adapter position and pos the
     * list index; the defaults send the matching notification and can be overridden.
     */
    public void onAfterRemoveModel(int num, int position, int pos, T model) {
        this.notifyItemRemoved(position);
    }

    public void onAfterAddModel(int num, int position, int pos, T model) {
        this.notifyItemInserted(position);
    }

    /**
     * Notifies a range that starts at the first new row with one row per added model; an empty
     * list gives a count of zero.
     */
    public void onAfterAddAllModel(int num, int position, int pos, List<T> models) {
        this.notifyItemRangeInserted(position, models.size());
    }


}
