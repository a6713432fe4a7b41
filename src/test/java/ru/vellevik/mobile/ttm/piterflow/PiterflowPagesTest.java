/*
 * Robolectric tests of the Piterflow screen of ActivityTTMMain against a Meter loaded from the
 * "piterflow" data. start plugs the adapter with the meter, starts the host and waits for the
 * Piterflow screen. tab selects a tab and waits until page finds that page with its view, and text
 * and texts then read its TextViews. Tests cover identification, current and settings values, the
 * hyphens shown with no meter, the current page after a killed and restored process, and live
 * updates after meter.apply changes registers. start, tab and text are static, so
 * PiterflowArchiveTest reuses them.
 */
package ru.vellevik.mobile.ttm.piterflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Piterflow_Current;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Piterflow_Identification;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Piterflow_PageAdapter;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Piterflow_Tunes;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;
import ru.vellevik.stubs.Usb;

/** The Piterflow pages with the stand-in meter of stubs/data/piterflow.txt on a CP2102 adapter. */
@RunWith(RobolectricTestRunner.class)
public class PiterflowPagesTest {

    /**
     * Index i holds the id of item i+1; texts reads the first count of them, so a count above 7
     * throws.
     */
    static final int[] ITEMS = {R.id.textView_Item1_Value, R.id.textView_Item2_Value, R.id.textView_Item3_Value,
            R.id.textView_Item4_Value, R.id.textView_Item5_Value, R.id.textView_Item6_Value, R.id.textView_Item7_Value};

    /**
     * Only the live-update test keeps the meter here, so it can change it after start.
     */
    Meter meter;
    ActivityTTMMain activity;

    @After
    public void tearDown() {
        Host.reset();
    }

    /** As the start: the adapter with the meter plugged, the app started, the meter's screen open. */
    static ActivityController<ActivityTTMMain> start(Meter meter) {
        // The meter is plugged before Host.start, so the adapter is already present when the app
        // starts.
        Usb.plug(RuntimeEnvironment.getApplication(), "cp2102", false, meter);
        ActivityController<ActivityTTMMain> app = Host.start();
        // Fails the test if the screen is not chosen within the 60000 bound.
        assertTrue("no Piterflow screen", Host.waitFor(
                () -> Activities.get().getCurrentScreen() == Activities.Screens.Piterflow, 60000));
        return app;
    }

    /** One page of the Piterflow screen, once its view is there. */
    static <T extends Fragment> T page(ActivityTTMMain a, Class<T> cls) {
        // Searches exactly three levels: the activity's fragments, their children and the children
        // of those. A page nested at any other depth is not found.
        for (Fragment main : a.getSupportFragmentManager().getFragments())
            for (Fragment screen : main.getChildFragmentManager().getFragments())
                for (Fragment p : screen.getChildFragmentManager().getFragments())
                    if (cls.isInstance(p) && p.getView() != null)
                        return cls.cast(p);
        return null;
    }

    static String text(Fragment page, int id) {
        // Throws if the page has no view or the id is not a TextView in it.
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    static String[] texts(Fragment page, int count) {
        String[] t = new String[count];
        for (int i = 0; i < count; i++)
            t[i] = text(page, ITEMS[i]);
        return t;
    }

    /** Selects a tab as the user does; the pager then shows and refreshes that page. */
    static <T extends Fragment> T tab(ActivityTTMMain a, int index, Class<T> cls) {
        ((TabLayout) a.findViewById(R.id.tab_layout_piterflow)).getTabAt(index).select();
        // page is called again after the wait, because the lambda's result is not kept.
        assertTrue(Host.waitFor(() -> page(a, cls) != null, 10000));
        return page(a, cls);
    }

    @Test
    public void identificationShowsTheMeter() {
        activity = start(Meter.load("piterflow", 0)).get();
        Fragment p = tab(activity, 0, ActivityTTMMain_Fragment_Piterflow_Identification.class);

        // Waits for the serial before reading all seven fields, since the values appear only after
        // the page is shown.
        assertTrue(Host.waitFor(() -> text(p, R.id.textView_Item2_Value).equals("123456"), 10000));
        assertEquals("Идентификация", text(p, R.id.textViewPanelName));
        assertArrayEquals(new String[]{"Питерфлоу 50-30-A", "123456", "2.5000", "0.01234", "12.3456", "2.03", "5A3C"},
                texts(p, 7));
    }

    @Test
    public void identificationWithoutMeterShowsHyphens() {
        // No Usb.plug here, so no meter answers.
        activity = Host.start().get();
        Host.idle(500);
        // The screen is shown directly because no meter brings it up.
        activity.showScreen(Activities.Screens.Piterflow);
        Fragment p = tab(activity, 0, ActivityTTMMain_Fragment_Piterflow_Identification.class);

        assertEquals("Идентификация (нет связи)", text(p, R.id.textViewPanelName));
        assertArrayEquals(new String[]{"---", "---", "---", "---", "---", "---", "---"}, texts(p, 7));
    }

    @Test
    public void currentValuesFollowTheMeter() {
        activity = start(meter = Meter.load("piterflow", 0)).get();
        Fragment p = tab(activity, 1, ActivityTTMMain_Fragment_Piterflow_Current.class);

        // Values are printed with six decimals, so 12.5 shows as 12.500000.
        assertTrue(Host.waitFor(() -> text(p, R.id.textView_Item1_Value).equals("12.500000"), 10000));
        assertEquals("Текущие значения", text(p, R.id.textViewPanelName));
        assertArrayEquals(new String[]{"12.500000", "1234.567000", "8.250000", "15.03.24 12:45:30", "121", "2", "нет"},
                texts(p, 7));

        // the meter measures on: the next poll (every 1.5 s) shows the new flow, volume, clock and errors
        meter.apply("ir 100 f32 20.75 u32 0xC1000312 f64 1240.5");
        // The wait is on item 1 only, so the check below expects the same poll to have brought the
        // new clock and error word as well.
        meter.apply("ir 590 hex 000013150324");
        assertTrue(Host.waitFor(() -> text(p, R.id.textView_Item1_Value).equals("20.750000"), 5000));
        // The f64 in the first directive, 1240.5, shows as 1240.500000 in item 2; item 3 keeps its
        // value.
        assertArrayEquals(new String[]{"20.750000", "1240.500000", "8.250000", "15.03.24 13:00:00", "121", "2", "12.3,RTC,OF,0x80000000"},
                texts(p, 7));
    }

    @Test
    public void currentPageRestoredAfterTheProcessWasKilledFollowsTheMeter() {
        ActivityController<ActivityTTMMain> app = start(Meter.load("piterflow", 0));
        tab(app.get(), 1, ActivityTTMMain_Fragment_Piterflow_Current.class);
        Bundle state = new Bundle();
        // The Bundle is filled between pause and stop and is later passed to Host.restore.
        app.pause().saveInstanceState(state).stop().destroy();
        // the process is killed: its singletons and the pages' static tags are gone
        Host.reset();
        // Each tag field of the page adapter is reset by reflection, so no tag from the old
        // activity survives.
        for (String tag : new String[]{"mTag_Identification", "mTag_Current", "mTag_Settings", "mTag_Archive"})
            ReflectionHelpers.setStaticField(ActivityTTMMain_Fragment_Piterflow_PageAdapter.class, tag, "");
        // A new meter is plugged before the restore, as after a real restart.
        Usb.plug(RuntimeEnvironment.getApplication(), "cp2102", true, Meter.load("piterflow", 0));
        activity = Host.restore(state).get();
        assertTrue(Host.waitFor(() -> Activities.get().getCurrentScreen() == Activities.Screens.Piterflow, 60000));
        Fragment p = tab(activity, 1, ActivityTTMMain_Fragment_Piterflow_Current.class);

        assertTrue(Host.waitFor(() -> text(p, R.id.textView_Item1_Value).equals("12.500000"), 10000));
    }

    @Test
    public void currentWithoutArchiveModuleShowsNoClock() {
        Meter meter = Meter.load("piterflow", 0);
        meter.apply("ir 6 u16 0");   // status register: no archive module
        activity = start(meter).get();
        Fragment p = tab(activity, 1, ActivityTTMMain_Fragment_Piterflow_Current.class);

        assertTrue(Host.waitFor(() -> text(p, R.id.textView_Item1_Value).equals("12.500000"), 10000));
        // With the status register at 0, the clock field shows a text instead of a time.
        assertEquals("нет модуля архива", text(p, R.id.textView_Item4_Value));
    }

    @Test
    public void settingsShowTheMeter() {
        activity = start(Meter.load("piterflow", 0)).get();
        Fragment p = tab(activity, 2, ActivityTTMMain_Fragment_Piterflow_Tunes.class);

        // Item 5 is the field to wait for; once it is there, all five are checked.
        assertTrue(Host.waitFor(() -> text(p, R.id.textView_Item5_Value).equals("001"), 10000));
        assertEquals("Настройки", text(p, R.id.textViewPanelName));
        assertArrayEquals(new String[]{"2.5000", "1, 2", "25.000000", "5.000000", "001"}, texts(p, 5));
    }
}
