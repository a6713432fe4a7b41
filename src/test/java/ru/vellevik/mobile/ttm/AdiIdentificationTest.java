/*
 * Checks the Adi identification page with a loaded meter and with no meter at all. With a meter,
 * the name's arrival marks the read as done, and then all seven items are compared at once.
 * Without one, Adi is opened through the drawer, and the page title and every item must show their
 * no-connection forms.
 */
package ru.vellevik.mobile.ttm;

import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Identification;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.vellevik.mobile.ttm.AdiScreen.text;

/** The Adi identification tab, with the stand-in meter and with none. */
@RunWith(RobolectricTestRunner.class)
public class AdiIdentificationTest {

    /**
     * The seven value views, in the order of the expected strings below.
     */
    private static final int[] ITEMS = {R.id.textView_Item1_Value, R.id.textView_Item2_Value, R.id.textView_Item3_Value,
            R.id.textView_Item4_Value, R.id.textView_Item5_Value, R.id.textView_Item6_Value, R.id.textView_Item7_Value};

    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void showsNameSerialVersionsAndChecksums() {
        ActivityTTMMain a = AdiScreen.start(Meter.load("adi", 0));
        Fragment page = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Identification.class);

        assertTrue(Host.waitFor(() -> "АДИ-1-1".equals(text(page, R.id.textView_Item1_Value)), 5000));
        assertEquals(a.getString(R.string.adi_page_identification), text(page, R.id.textViewPanelName));
        String[] shown = new String[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++)
            shown[i] = text(page, ITEMS[i]);
        // Joined by '|' in ITEMS order.
        assertEquals("АДИ-1-1|004217|1.2|2.1|3A5C.1B7E|4D21|90EF", String.join("|", shown));
    }

    @Test
    public void withoutAMeterShowsHyphensAndNoConnection() {
        // Host.start is given no meter here, so the page is reached by the drawer: the main icon,
        // then the Adi entry, then a wait for the tab title.
        ActivityTTMMain a = Host.start().get();
        a.findViewById(R.id.main_icon_container).performClick();
        assertTrue(Host.waitFor(a::isDrawerOpen, 3000));
        a.findViewById(R.id.viewAdi).performClick();
        assertTrue(Host.waitFor(() -> a.getString(R.string.context_menu_adi).equals(Host.text(a, R.id.textViewTab)), 3000));
        Fragment page = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Identification.class);

        // The title gets the no-connection text in brackets, and every item shows hyphens.
        assertEquals(a.getString(R.string.adi_page_identification) + " (" + a.getString(R.string.no_connection) + ")",
                text(page, R.id.textViewPanelName));
        for (int id : ITEMS)
            assertEquals(a.getString(R.string.hyphens), text(page, id));
    }
}
