/*
 * Lets callers get the fragment an activity is hosting.
 */
package ru.vellevik.activities.interfaces;

import android.support.v4.app.Fragment;

public interface IActivity_Main_Fragment {
    public Fragment getFragment();
}
