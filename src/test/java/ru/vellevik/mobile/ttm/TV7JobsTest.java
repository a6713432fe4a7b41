/*
 * Covers the TV7 identification, current and settings pages, each filled from the meter behind the
 * HID adapter. items collects a page's value views by index or by an id pattern, and fragment
 * gives a page's views for clicking its buttons. Writing to the meter with mMeter.apply shows that
 * the current page keeps polling. Unplugging with mDevice shows how each page falls back to
 * hyphens.
 */
package ru.vellevik.mobile.ttm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Current_Common;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Current_ExtInp;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Current_Naladka;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Current_Wi;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Identification;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Tunes_Common;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Tunes_Wi;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The TV7 jobs, run from the app's start with the TV7 stand-in (stubs/data/tv7.txt) on the TV7 HID adapter. */
@RunWith(RobolectricTestRunner.class)
public class TV7JobsTest extends TV7Screens {
    @Test
    public void identificationShowsTheMeterAndHyphensWithoutIt() {
        start(true);
        Class<ActivityTTMMain_Fragment_TV7_Identification> page = ActivityTTMMain_Fragment_TV7_Identification.class;
        assertEquals(mActivity.getString(R.string.tv7_page_identification), text(page, R.id.textViewPanelName));
        // The seven identification values are read in order.
        assertEquals(Arrays.asList("ТВ7-04М", "17-004321", "5.0", "5.1", "3A7C", "C4D1", "5B2E"), items(page, 7));

        // After the unplug, the panel title gains the no_connection string in brackets, and each
        // of the seven values turns into the hyphens string.
        Usb.unplug(RuntimeEnvironment.getApplication(), mDevice);
        String noConnection = mActivity.getString(R.string.tv7_page_identification) + " (" + mActivity.getString(R.string.no_connection) + ")";
        assertTrue(Host.waitFor(() -> noConnection.equals(text(page, R.id.textViewPanelName)), 10000));
        String hyphens = mActivity.getString(R.string.hyphens);
        assertEquals(Arrays.asList(hyphens, hyphens, hyphens, hyphens, hyphens, hyphens, hyphens), items(page, 7));
    }

    @Test
    public void currentShowsTheMeterAndFollowsItsMemory() {
        start(true);
        tab(1);
        Class<ActivityTTMMain_Fragment_TV7_Current_Common> common = ActivityTTMMain_Fragment_TV7_Current_Common.class;
        // The page fills only after polling, so the test waits for the meter's clock text before
        // comparing whole lists.
        assertTrue(Host.waitFor(() -> "10.06.24 11:23:45".equals(text(common, R.id.textView_Item1_Value)), 5000));
        assertEquals(Arrays.asList("10.06.24 11:23:45", "БД1", "НС ТВ2 dM", "нет"), items(common, 4));

        Class<ActivityTTMMain_Fragment_TV7_Current_Wi> wi = ActivityTTMMain_Fragment_TV7_Current_Wi.class;
        // Wi rows and pipe rows are found by id patterns, where %d runs from 1 to 5. With SI
        // units, the units come from the _si strings for the last two pipe rows.
        assertEquals(Arrays.asList("25.75", "6.1", "0.28", "21.5", "0.04075"), items(wi, "textView_Item%d_Value", 5));
        assertEquals(Arrays.asList("71.25", "2.34567", "2.28", "0.05871", "0.62"), items(wi, "textView_PipeItem%d_Value", 5));
        assertEquals(Arrays.asList(mActivity.getString(R.string.tv7_parameter_unit_t), mActivity.getString(R.string.tv7_parameter_unit_gv),
                mActivity.getString(R.string.tv7_parameter_unit_gm), mActivity.getString(R.string.tv7_parameter_unit_f_si),
                mActivity.getString(R.string.tv7_parameter_unit_p_si)), items(wi, "textView_PipeItem%d_Unit", 5));
        // The external inputs page shows 1235, and the adjustment page lists R1 among its values.
        assertEquals("1235", text(ActivityTTMMain_Fragment_TV7_Current_ExtInp.class, R.id.textView_Item1_Value));
        assertTrue(text(ActivityTTMMain_Fragment_TV7_Current_Naladka.class, R.id.textView_Item1_Value).contains(" • R1 = "));

        // Writes 72.5 as a float into input register 7819. Pipe row 1 must show it within 8 s, so
        // the page re-reads the meter while it is shown.
        mMeter.apply("ir 7819 f32 72.5");
        assertTrue(Host.waitFor(() -> "72.5".equals(text(wi, R.id.textView_PipeItem1_Value)), 8000));
        // buttonWi2 switches the page to the second Wi, whose row 1 and pipe row 1 hold 0.7 and
        // 66.4.
        fragment(wi).getView().findViewById(R.id.buttonWi2).performClick();
        assertEquals("0.7", text(wi, R.id.textView_Item1_Value));
        assertEquals("66.4", text(wi, R.id.textView_PipeItem1_Value));
    }

    @Test
    public void settingsShowTheCommonAndTheWiPipeSettings() {
        start(true);
        tab(2);
        Class<ActivityTTMMain_Fragment_TV7_Tunes_Common> common = ActivityTTMMain_Fragment_TV7_Tunes_Common.class;
        // The common settings arrive as one text that starts with "ИДЕНТИФИКАЦИЯ:". The test waits
        // for that, then checks each caption/value pair built by pair.
        assertTrue(Host.waitFor(() -> text(common, R.id.textView_Item1_Value).startsWith("ИДЕНТИФИКАЦИЯ:"), 5000));
        String all = text(common, R.id.textView_Item1_Value);
        for (String line : new String[]{pair("Сетевой адрес", "001"), pair("Договор", "DG-2024/17"), pair("Час отчета", "09"),
                pair("Система единиц", "СИ"), pair("Термопреобр.", "Pt100"), pair("Назначение", "Счет имп."), pair("Использ.БД2", "Да"),
                pair("С клав.", "С паролем")})
            assertTrue(line, all.contains(line));

        Class<ActivityTTMMain_Fragment_TV7_Tunes_Wi> wi = ActivityTTMMain_Fragment_TV7_Tunes_Wi.class;
        // Item 1 of the Wi settings page holds the TV1 parameters and item 2 holds the pipe
        // parameters.
        String wi1 = text(wi, R.id.textView_Item1_Value);
        assertTrue(wi1, wi1.startsWith("ПАРАМЕТРЫ ТВ1:"));
        for (String line : new String[]{pair("СИ", "4"), pair("Контр.t", "Счет отмен."), pair("Контр.dM", "Без подст.1"), pair("Исп.tx", "Догов."),
                pair("Контр.R", "С подст.")})
            assertTrue(line, wi1.contains(line));
        assertTrue(text(wi, R.id.textView_Item2_Value).contains(pair("Тип ВС", "Электрон.")));
        // buttonDb2 changes item 1 to the second base, whose СИ value is 2 instead of 4.
        // buttonPipe2 changes item 2 to the ТР2 pipe.
        fragment(wi).getView().findViewById(R.id.buttonDb2).performClick();
        assertTrue(text(wi, R.id.textView_Item1_Value).contains(pair("СИ", "2")));
        fragment(wi).getView().findViewById(R.id.buttonPipe2).performClick();
        assertTrue(text(wi, R.id.textView_Item2_Value).startsWith("ПАРАМЕТРЫ ТР2:"));

        // After the unplug, both Wi settings texts become the hyphens string.
        Usb.unplug(RuntimeEnvironment.getApplication(), mDevice);
        String hyphens = mActivity.getString(R.string.hyphens);
        assertTrue(Host.waitFor(() -> hyphens.equals(text(wi, R.id.textView_Item1_Value)), 10000));
        assertEquals(hyphens, text(wi, R.id.textView_Item2_Value));
    }
}
