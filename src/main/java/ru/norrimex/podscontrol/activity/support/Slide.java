/*
 * Fragment that inflates one layout chosen by resource id.
 */
package ru.norrimex.podscontrol.activity.support;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Slide extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private int layoutResId;

    /**
     * The id travels in the arguments Bundle, so it is restored when the system recreates the
     * fragment.
     */
    public static Slide newInstance(int layoutResId) {
        Slide slide = new Slide();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        slide.setArguments(args);

        return slide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the argument layoutResId stays 0.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(layoutResId, container, false);
    }

    /**
     * Lets callers tell which layout a slide holds by comparing resource ids.
     */
    public boolean layoutEquals(int layoutId) {
        return layoutResId == layoutId;
    }
}
