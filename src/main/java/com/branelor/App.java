package com.branelor;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * The application. Holds the parts of the app id sent to Captira and the application context for
 * helpers that are given none.
 */
public class App extends Application {
    public static final String appIdPrefix = "com";
    public static final String appIdMiddle = "branelor";
    public static final String appIdSuffix = "bonds";
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Pops the fragment's back stack, or finishes its activity when there is nothing to pop.
     */
    public static void closeFragment(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }
}
