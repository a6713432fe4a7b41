package ru.vellevik.mobile.ttm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_TV7_Current_Wi;
import ru.vellevik.stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules the TV7 jobs rest on, with the TV7 stand-in (stubs/data/tv7.txt) on the TV7 HID adapter. */
@RunWith(RobolectricTestRunner.class)
public class TV7RulesTest extends TV7Screens {

    /** The meter holds 08, 09 and 11 o'clock of 10.06.24 and refuses 10 o'clock (read error 133). */
    @Test
    public void aRefusedDateIsSkippedAndTheReadGoesOn() throws Exception {
        start(true);
        tab(3);
        check(true, false, false, false, false);
        click();
        assertTrue(Host.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()), 30000));
        File[] files = archiveFiles();
        assertEquals(2, files.length);
        assertEquals(Arrays.asList("10.06.24 08", "10.06.24 09", "10.06.24 11"), hourRecordDates(files[0]));
    }

    @Test
    public void taAndPipePressureMarksComeFromTheirOwnBits() {
        start(true);
        tab(1);
        Class<ActivityTTMMain_Fragment_TV7_Current_Wi> wi = ActivityTTMMain_Fragment_TV7_Current_Wi.class;
        // Wi 1: tamin, tamax, taapp (bits 6, 7, 8); pipe 1: Pmin, Pmax (bits 3, 4)
        mMeter.apply("ir 7921 u16 0x01C0");
        mMeter.apply("ir 7917 u8 0x18");
        assertTrue(Host.waitFor(() -> "<>!".equals(text(wi, R.id.textView_Item4_Ns)), 8000));
        assertEquals(Arrays.asList("", "", "", "<>!", ""), items(wi, "textView_Item%d_Ns", 5));
        assertEquals(Arrays.asList("", "", "", "", "<>"), items(wi, "textView_PipeItem%d_Ns", 5));

        // tx (bits 3, 4, 5) and the pipe's t (bits 0, 1, 2) mark their own rows only
        mMeter.apply("ir 7921 u16 0x0038");
        mMeter.apply("ir 7917 u8 0x07");
        assertTrue(Host.waitFor(() -> "<>!".equals(text(wi, R.id.textView_Item2_Ns)), 8000));
        assertEquals(Arrays.asList("", "<>!", "", "", ""), items(wi, "textView_Item%d_Ns", 5));
        assertEquals(Arrays.asList("<>!", "", "", "", ""), items(wi, "textView_PipeItem%d_Ns", 5));
    }

    /** With the МКС unit system (bit 0 of Settings_NoProtect's second byte) pressure is in кгс/см² and power in Гкал/ч. */
    @Test
    public void mksUnitsScalePressureAndPower() {
        start(true, "ir 2153 u8 1 u8 1");
        tab(1);
        Class<ActivityTTMMain_Fragment_TV7_Current_Wi> wi = ActivityTTMMain_Fragment_TV7_Current_Wi.class;
        assertTrue(Host.waitFor(() -> "71.25".equals(text(wi, R.id.textView_PipeItem1_Value)), 5000));
        assertEquals(Arrays.asList("0.01402", "6.32"), items(wi, "textView_PipeItem%d_Value", 5).subList(3, 5));
        assertEquals(Arrays.asList(mActivity.getString(R.string.tv7_parameter_unit_f_mks), mActivity.getString(R.string.tv7_parameter_unit_p_mks)),
                items(wi, "textView_PipeItem%d_Unit", 5).subList(3, 5));
        assertEquals(Arrays.asList("2.86", "0.00973"), Arrays.asList(text(wi, R.id.textView_Item3_Value), text(wi, R.id.textView_Item5_Value)));
    }

    /** The dates (day, month, year, hour: the record's first bytes) of the hour records (type 22) in a data file. */
    static List<String> hourRecordDates(File tvb) throws Exception {
        byte[] b = Files.readAllBytes(tvb.toPath());
        List<String> dates = new ArrayList<>();
        for (int at = 0; at + 16 <= b.length; ) {
            int type = le(b, at);
            if (type == 22)
                dates.add(String.format("%02d.%02d.%02d %02d", b[at + 16], b[at + 17], b[at + 18], b[at + 19]));
            at += 16 + le(b, at + 4) * (type == 0 || type == 65535 ? 1 : le(b, at + 8));
        }
        return dates;
    }
}
