/*
 * Hosts one fragment in a plain single-fragment layout. onCreate inflates the layout, then reuses
 * a fragment the fragment manager already holds in the container, or else gets one from the
 * subclass through createFragment and adds it, tracing which path it took.
 */
package ru.vellevik.activities.basic_acticities.single_fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public abstract class Activity_Single_Fragment extends AppCompatActivity {
    protected abstract Fragment createFragment();

    private String TAG=Tracer.get().getAppName() + "/" + getClass().getSimpleName();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_activities_fragment_single);

        Tracer.get().traceActivities(TAG,"onCreate: savedInstanceState " +(savedInstanceState==null?"== null":"!= null"));

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        // A fragment is found here when the manager restored it after recreation; adding a new one
        // then would put a second fragment in the same container.
        if (fragment==null) {
            Tracer.get().traceActivities(TAG, "call createFragment");
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        } else {
            Tracer.get().traceActivities(TAG, "fragment was found");
        }

    }

}
