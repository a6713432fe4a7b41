/*
 * Checks the three Adi current-tab fragments (values, Piterflow and common) against a loaded
 * meter. The first test waits for the meter's clock and compares each panel's texts, then writes
 * new values into the meter's input registers and waits for the screen to follow them. The second
 * sets a Persian default locale and checks the digits shown. The default locale is saved when the
 * test object is built and restored in reset, because the second test changes it for the whole
 * process.
 */
package ru.vellevik.mobile.ttm;

import android.support.v4.app.Fragment;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Current_Common;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Current_Piterflow;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Current_Values;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.vellevik.mobile.ttm.AdiScreen.text;

/** The Adi current tab: values, Piterflow and common panels, following the meter's memory. */
@RunWith(RobolectricTestRunner.class)
public class AdiCurrentTest {

    private final Locale mLocale = Locale.getDefault();

    @After
    public void reset() {
        Host.reset();
        Locale.setDefault(mLocale);
    }

    @Test
    public void showsTheMetersValuesAndFollowsThem() {
        Meter meter = Meter.load("adi", 0);
        ActivityTTMMain a = AdiScreen.start(meter);
        AdiScreen.tab(a, AdiScreen.CURRENT);
        Fragment values = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Current_Values.class);
        Fragment piterflow = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Current_Piterflow.class);
        Fragment common = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Current_Common.class);

        // The clock arriving in dd.MM.yy HH:mm:ss form, within 5 s, is taken as the first read
        // being done.
        assertTrue(Host.waitFor(() -> "15.03.24 10:30:45".equals(text(values, R.id.textView_Item1_Value)), 5000));
        // The nine value items are joined by '|'; Item4 and Item5 are followed by their Ns fields,
        // '>' beside P1 and empty beside the next, and Item9 by its mA unit.
        assertEquals("56789.125|432.5|0.62 >|0.41 |123:5|1:30|DI1 Вкл     DI2 Выкл|12.4 " + a.getString(R.string.adi_page_unittype_ma),
                text(values, R.id.textView_Item2_Value) + "|" + text(values, R.id.textView_Item3_Value)
                        + "|" + text(values, R.id.textView_Item4_Value) + " " + text(values, R.id.textView_Item4_Ns)
                        + "|" + text(values, R.id.textView_Item5_Value) + " " + text(values, R.id.textView_Item5_Ns)
                        + "|" + text(values, R.id.textView_Item6_Value) + "|" + text(values, R.id.textView_Item7_Value)
                        + "|" + text(values, R.id.textView_Item8_Value)
                        + "|" + text(values, R.id.textView_Item9_Value) + " " + text(values, R.id.textView_Item9_Unit));
        assertEquals("056712|12.5|1234.5|6.25", text(piterflow, R.id.textView_Item1_Value) + "|" + text(piterflow, R.id.textView_Item2_Value)
                + "|" + text(piterflow, R.id.textView_Item3_Value) + "|" + text(piterflow, R.id.textView_Item4_Value));
        // Runs of spaces are collapsed, so the checks hold whatever column padding the panel uses.
        String panel = text(common, R.id.textView_Item1_Value).replaceAll(" +", " ");
        assertTrue(panel, panel.contains("Разреш.корр.час.: 2мин.5сек."));
        assertTrue(panel, panel.contains("Сбой flash: " + a.getString(R.string.no)));
        assertTrue(panel, panel.contains("Ур.доступа: " + a.getString(R.string.adi_page_current_common_access)
                + ", " + a.getString(R.string.adi_page_current_common_kalibr)));

        // V1 grows, P1 falls below its minimum (bit 4) and the link to the Piterflow is lost (bit 8).
        meter.apply("ir 0x14D f64 60000.5");
        // 0x110 is 0x100 (bit 8) and 0x10 (bit 4) set together.
        meter.apply("ir 0x15C u32 0x110");
        assertTrue(Host.waitFor(() -> "60000.5".equals(text(values, R.id.textView_Item2_Value)), 3000));
        // Only 100 ms is allowed for '<' once the new V1 shows.
        assertTrue(Host.waitFor(() -> "<".equals(text(values, R.id.textView_Item4_Ns)), 100));
        // With the link lost, Piterflow item 1 shows no connection and item 2 shows hyphens.
        assertEquals(a.getString(R.string.noconnection), text(piterflow, R.id.textView_Item1_Value));
        assertEquals(a.getString(R.string.hyphens), text(piterflow, R.id.textView_Item2_Value));
    }

    @Test
    public void showsTheValuesInAPersianLocale() {
        // Set before the activity starts, so every text it formats uses this locale.
        Locale.setDefault(new Locale("fa"));
        ActivityTTMMain a = AdiScreen.start(Meter.load("adi", 0));
        AdiScreen.tab(a, AdiScreen.CURRENT);
        Fragment values = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Current_Values.class);

        // P1 = 0.62 in Persian digits and decimal separator
        assertTrue(Host.waitFor(() -> text(values, R.id.textView_Item4_Value).startsWith("۰٫۶۲"), 5000));
    }
}
