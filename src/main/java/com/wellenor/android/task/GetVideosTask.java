/*
 * Builds one list that mixes active content items with approved videos. When the request carries a
 * content query, one content page is loaded first. Videos are added only once content reports no
 * further pages, from all owners or from one owner. The listener gets the list, both has-more
 * flags and a status. On any exception it gets null instead of the list.
 */
package com.wellenor.android.task;

import android.content.Context;
import android.text.TextUtils;

import com.wellenor.android.entity.ContentResponse;
import com.wellenor.android.entity.GetVideoAndContentRequest;
import com.wellenor.android.entity.ResponseStatus;
import com.wellenor.android.entity.VideoAndContentResponse;
import com.wellenor.android.entity.VideoResponse;
import com.wellenor.android.request.ContentRequest;
import com.wellenor.android.request.VideoRequest;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class GetVideosTask extends BaseTask<GetVideoAndContentRequest, Integer, VideoAndContentResponse> {

    private GetVideosListener listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards. Starts
     * as FAIL, which stays for non-Retrofit exceptions.
     */
    private ResponseStatus status;

    public GetVideosTask(Context context, GetVideosListener listener) {
        super(context);
        this.listener = listener;
        status = ResponseStatus.FAIL;
    }

    @Override
    protected VideoAndContentResponse doInBackground(GetVideoAndContentRequest... params) {
        VideoAndContentResponse videoResponse = new VideoAndContentResponse();
        try {
            GetVideoAndContentRequest request = params[0];
            videoResponse.setList(new ArrayList<>());
            if (request.getGetContentRequest() != null) {
                ContentRequest contentRequest = new ContentRequest(context);
                ContentResponse contentResponse = contentRequest.get(request.getGetContentRequest());
                // Inactive content items are skipped, so a page may add fewer items than it
                // returned.
                for (int i = 0; i < contentResponse.getData().size(); i++) {
                    if (contentResponse.getData().get(i).isActive()) {
                        videoResponse.getList().add(contentResponse.getData().get(i));
                    }
                }
                // Page 1 of 3 gives true, and this run then adds no videos. Page 3 of 3 gives
                // false and lets the video step run.
                videoResponse.setHasMoreContents(contentResponse.getPaginator().getPages() > contentResponse.getPaginator().getPage());
            }
            if (!videoResponse.hasMoreContents()) {
                VideoResponse videos;
                // An empty or null owner id asks for videos from all users. Otherwise only that
                // owner's videos are requested. A null video request throws here.
                if (TextUtils.isEmpty(request.getGetVideoRequest().getOwnerId())) {
                    VideoRequest videoRequest = new VideoRequest(context);
                    videos = videoRequest.getAll(request.getGetVideoRequest());
                    addApprovedVideos(videos, videoResponse);
                } else {
                    VideoRequest videoRequest = new VideoRequest(context);
                    videos = videoRequest.getByUser(request.getGetVideoRequest());
                    addApprovedVideos(videos, videoResponse);
                }
            }
            status = ResponseStatus.SUCCESS;
        } catch (RetrofitError error) {
            error.printStackTrace();
            // Items already gathered are discarded, so a failure after the content step still
            // reports null.
            videoResponse = null;
            status = parseErrorMessage(error);
        } catch (Exception e) {
            e.printStackTrace();
            videoResponse = null;
        }
        return videoResponse;
    }

    @Override
    protected void onPostExecute(final VideoAndContentResponse result) {
        if (listener != null) {
            listener.onGetVideosFinish(result, status);
        }
    }

    /**
     * Appends only approved videos. hasMoreVideos uses the same rule as content: true while the
     * page is below the page count.
     */
    private void addApprovedVideos(VideoResponse response, VideoAndContentResponse responseList) {
        for (int i = 0; i < response.getData().size(); i++) {
            if (response.getData().get(i).isApproved()) {
                responseList.getList().add(response.getData().get(i));
            }
        }
        responseList.setHasMoreVideos(response.getPaginator().getPages() > response.getPaginator().getPage());
    }

    public void setListener(GetVideosListener listener) {
        this.listener = listener;
    }

    public interface GetVideosListener {
        void onGetVideosFinish(VideoAndContentResponse result, ResponseStatus status);
    }
}
