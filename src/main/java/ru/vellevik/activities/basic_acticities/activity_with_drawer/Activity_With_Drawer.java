/*
 * Hosts one fragment inside a layout with a drawer. onCreate inflates the layout, then looks in
 * the fragment manager for a fragment already in the container, as after the activity is
 * recreated. Only if none is found does it ask the subclass for one through createFragment and add
 * it. The hosted fragment is kept so getFragment can return it.
 */
package ru.vellevik.activities.basic_acticities.activity_with_drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public abstract class Activity_With_Drawer extends AppCompatActivity {
    private String TAG=Tracer.get().getAppName() + "/" + getClass().getSimpleName() + " (Activity_With_Drawer)";
    private Fragment mFragment;

    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG,"onCreate: savedInstanceState " +(savedInstanceState==null?"== null":"!= null"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_activities_fragment_single_with_drawer);
        FragmentManager fm = getSupportFragmentManager();
        mFragment = fm.findFragmentById(R.id.fragmentContainer);

        if (mFragment==null) {
            mFragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, mFragment)
                    .commit();
        }
    }

    public  Fragment getFragment(){
        return mFragment;
    }

}
