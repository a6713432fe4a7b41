// Stands in for the phone when the app is started by hand (the README's start):
//   mvn -q test -Dtest=Start                                  no adapter: the search screen
//   mvn -q test -Dtest=Start -Dadapter=cp2102 -Dmeter=tv7     adapter tv7hid, cp2102 or pl2303 with
//                                                             the meter of stubs/data/<meter>.txt at 0
// It plugs the adapter, starts the app, waits for the meter's screen and prints what it shows.
package ru.vellevik.stubs;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.gloabals.Activities;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String adapter = System.getProperty("adapter", "");
        Context c = RuntimeEnvironment.getApplication();
        if (!adapter.isEmpty())
            Usb.plug(c, adapter, false, Meter.load(System.getProperty("meter", "tv7"), 0));
        ActivityTTMMain a = Host.start().get();
        boolean opened = !adapter.isEmpty() && Host.waitFor(
                () -> Activities.get().getCurrentScreen() != Activities.Screens.CommSearch, 60000);
        Host.idle(1000);
        System.out.println(Host.text(a, R.id.textViewTab));
        System.out.println(Host.text(a, R.id.textConnectionInfo));
        if (opened)
            print(a.findViewById(R.id.screenContainer));
        Assert.assertTrue("the meter's screen did not open", adapter.isEmpty() || opened);
    }

    /** Every text on screen, in layout order. */
    private static void print(View v) {
        if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect()))
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
