/*
 * Fetches every category page in order, gathers the items into one list, stores that list in the
 * Wrapper singleton and passes it to the listener. Pages are requested from 1 upward for as long
 * as the paginator reports a page below its page count. The String params are never read.
 */
package com.wellenor.android.task;

import android.content.Context;

import com.wellenor.android.entity.Category;
import com.wellenor.android.entity.CategoryResponse;
import com.wellenor.android.request.CategoryRequest;
import com.wellenor.android.util.Wrapper;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class GetCategoriesTask extends BaseTask<String, Integer, List<Category>> {

    private GetCategoriesListener listener;

    public GetCategoriesTask(Context context, GetCategoriesListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected List<Category> doInBackground(String... params) {
        List<Category> categories = new ArrayList<>();
        boolean hasMore = true;
        int page = 0;
        // A failed page stops the loop but keeps what was already collected. A failure on page 3
        // of 5 leaves pages 1 and 2 in the result and in Wrapper. A failure on page 1 leaves an
        // empty list, never null.
        while (hasMore) {
            page++;
            try {
                CategoryRequest categoryRequest = new CategoryRequest(context);
                CategoryResponse response = categoryRequest.get(page);
                categories.addAll(response.getData());
                // Page 2 of 3 continues and page 3 of 3 stops. A page count of 0 also stops after
                // page 1.
                if (response.getPaginator().getPage() < response.getPaginator().getPages()) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
            } catch (RetrofitError error) {
                error.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // Wrapper is updated even after a partial fetch, so it always matches what the listener
        // receives.
        Wrapper.getInstance().setCategories(categories);
        return categories;
    }

    @Override
    protected void onPostExecute(final List<Category> result) {
        if (listener != null) {
            listener.onGetCategoriesFinish(result);
        }
    }

    public void setListener(GetCategoriesListener listener) {
        this.listener = listener;
    }

    public interface GetCategoriesListener {
        void onGetCategoriesFinish(List<Category> result);
    }
}
