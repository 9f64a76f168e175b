/*
 * Inflates one guide page and fills its image and caption from the fragment's arguments, which the
 * creator must set before the fragment is shown.
 */
package com.wellenor.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellenor.android.R;

/**
 * One guide page: the drawable under "image" and the string under "title" in its arguments.
 */
public class GuideFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both keys must hold int resource ids; Bundle.getInt returns 0 for a missing key, and 0
        // is never a valid resource id.
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        ((ImageView) view.findViewById(R.id.iv_guide_image)).setImageResource(getArguments().getInt("image"));
        ((TextView) view.findViewById(R.id.tv_guide_title)).setText(getArguments().getInt("title"));
        return view;
    }
}
