/*
 * Checks the rules the Adi reads depend on, through the screens and the files they leave.
 * readArchive grants storage, starts the screen with the given meter, sets the day, month and
 * event boxes, presses read and waits for the done toast. It then returns the archive files,
 * files[0] the .tvb and files[1] the .txt exchange log. Two tests read archives through it; the
 * other two change the meter's version or model registers and check that connecting and the output
 * settings follow.
 */
package ru.vellevik.mobile.ttm;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Archive;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Current_Values;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Identification;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Tunes_Outputs;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.vellevik.mobile.ttm.AdiScreen.text;

/** The rules the Adi jobs rest on: which archive records are kept, where the read ends, how long the settings are. */
@RunWith(RobolectricTestRunner.class)
public class AdiRulesTest {

    @After
    public void reset() {
        Host.reset();
    }

    /** Reads the hour archive only (or every type) and returns the .tvb and .txt files. */
    private static File[] readArchive(Meter meter, boolean hourOnly) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityTTMMain a = AdiScreen.start(meter);
        AdiScreen.tab(a, AdiScreen.ARCHIVE);
        Fragment archive = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Archive.class);
        // The hour box is left untouched; the other three follow hourOnly and are cleared for an
        // hour-only read.
        for (int id : new int[]{R.id.checkBoxReadDaily, R.id.checkBoxReadMonth, R.id.checkBoxReadAsync})
            ((CheckBox) archive.getView().findViewById(id)).setChecked(!hourOnly);
        archive.getView().findViewById(R.id.button_read_archive).performClick();
        assertTrue(Host.waitFor(() -> AdiArchiveTest.DONE.equals(ShadowToast.getTextOfLatestToast()), 30000));
        return AdiScreen.archiveFiles();
    }

    /**
     * The exchange log is taken from files[1].
     */
    private static String exchangeLog(File[] files) throws Exception {
        return new String(Files.readAllBytes(files[1].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aRecordWhoseCrcFailsIsLeftOut() throws Exception {
        File[] files = readArchive(Meter.load("adi", 0), true);

        byte[] tvb = Files.readAllBytes(files[0].toPath());
        List<Integer> records = new ArrayList<>();
        // Type 8 sections are records: s[3] is their number, s[4] their offset and s[1] their
        // length in the .tvb.
        for (int[] s : AdiScreen.sections(files[0]))
            if (s[0] == 8) {
                records.add(s[3]);
                // Record 3 must be stored byte for byte as Meter.values builds it from the same
                // spec, its CRC-32 included.
                if (s[3] == 3)
                    assertArrayEquals(Meter.values("hex 150324100000 u16 0 f64 56789.0 f32 0.62 crc32".split(" "), 0),
                            Arrays.copyOfRange(tvb, s[4], s[4] + s[1]));
            }
        // record 2 has a wrong CRC, record 4 is erased
        assertEquals("[1, 3]", records.toString());
        // Splitting on 'bad CRC' gives one piece more than its count, so 3 pieces mean 2 hits, one
        // for each left-out record. This holds because the log ends in the done text, since split
        // drops trailing empty pieces.
        assertEquals(2, exchangeLog(files).split("bad CRC").length - 1);
    }

    @Test
    public void aMissingFileEndsTheReadWithSuccess() throws Exception {
        // file 1 is not held: the files after it are never reached
        File[] files = readArchive(AdiScreen.meterWithout("rec 1 "), false);

        List<int[]> sections = AdiScreen.sections(files[0]);
        // No section of type 7 or 8 may appear, only types below 7 and the 0xFFFF end.
        for (int[] s : sections)
            assertTrue(s[0] < 7 || s[0] == 0xFFFF);
        assertEquals(0xFFFF, sections.get(sections.size() - 1)[0]);
        String log = exchangeLog(files);
        // The log must note the missing file ('Файл отсутствует') and still end with the done
        // text.
        assertTrue(log, log.contains("Файл отсутствует") && log.endsWith(AdiArchiveTest.DONE + "\r\n"));
    }

    @Test
    public void settingsBefore0201EndWithTheLowerSetpoint() throws Exception {
        // 54 bytes of settings held: the app connects only if it asks for no more
        Meter meter = AdiScreen.meterWithout("ir 0x5A ");
        // Register 10 gets 0x0200, below 02.01; the serial showing within 5 s shows the connection
        // went through with the shorter settings.
        meter.apply("ir 10 u16 0x0200");
        ActivityTTMMain a = AdiScreen.start(meter);
        Fragment identification = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Identification.class);
        assertTrue(Host.waitFor(() -> "004217".equals(text(identification, R.id.textView_Item2_Value)), 5000));
    }

    @Test
    public void settingsFrom0201CarryTheUpperSetpoint() {
        // model 2 and IOUT fields 1: a digital output instead of the current output
        Meter meter = Meter.load("adi", 0);
        meter.apply("ir 7 u16 2");
        meter.apply("ir 12 u16 1");
        ActivityTTMMain a = AdiScreen.start(meter);
        AdiScreen.tab(a, AdiScreen.SETTINGS);
        Fragment outputs = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Tunes_Outputs.class);
        // Waits up to 5 s for the output panel to show the discrete type, 'дискрет.'.
        assertTrue(Host.waitFor(() -> text(outputs, R.id.textView_Item1_Value).contains("дискрет."), 5000));
        // Spaces are collapsed and each CRLF becomes '|', so every line, the last one too, ends in
        // '|'.
        assertEquals(" • Тип выхода: дискрет.| • Режим: P1> max| • Уставка MIN: 0.2| • Уставка MAX: 1.2|",
                text(outputs, R.id.textView_Item1_Value).replaceAll(" +", " ").replace("\r\n", "|"));

        AdiScreen.tab(a, AdiScreen.CURRENT);
        Fragment values = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Current_Values.class);
        // On the current tab, Item9 shows the output state with an empty unit instead of mA.
        assertTrue(Host.waitFor(() -> "DOUT Выкл".equals(text(values, R.id.textView_Item9_Value)), 5000));
        assertEquals("", text(values, R.id.textView_Item9_Unit));
    }
}
