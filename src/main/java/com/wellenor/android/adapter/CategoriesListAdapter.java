/*
 * Spinner adapter for categories: the default entry comes first, followed by the categories read
 * from the Wrapper singleton at construction, and setItems can replace them later.
 */
package com.wellenor.android.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import com.wellenor.android.R;
import com.wellenor.android.entity.Category;
import com.wellenor.android.util.Wrapper;

import java.util.ArrayList;
import java.util.List;

public class CategoriesListAdapter extends ArrayAdapter<Category> {
    private List<Category> list = new ArrayList<>();
    private Context context;
    private int labelResId;

    /**
     * The layout passed to super is fixed; labelResId only sets the label of the default
     * entry.
     */
    public CategoriesListAdapter(@NonNull Context context, @NonNull int labelResId) {
        super(context, R.layout.spinner_category_item);
        this.context = context;
        this.labelResId = labelResId;

        // The closed spinner uses spinner_category_item, and the open list uses this layout.
        setDropDownViewResource(R.layout.spinner_category_list);

        List<Category> items = Wrapper.getInstance().getCategories();
        setItems(items);
    }

    /**
     * Clears first, so repeated calls do not duplicate rows, and re-adds the default so it always
     * comes before the given items.
     */
    public void setItems(List<Category> items) {
        clear();
        addAll(Category.getDefault(context, labelResId));
        addAll(items);
    }
}
