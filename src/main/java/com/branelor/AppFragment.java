package com.branelor;

import android.support.v4.app.Fragment;

/**
 * Base of the app's screens.
 */
public class AppFragment extends Fragment {
    /**
     * Sets the activity's title.
     */
    protected void setTitle(int resId) {
        getActivity().setTitle(resId);
    }
}
