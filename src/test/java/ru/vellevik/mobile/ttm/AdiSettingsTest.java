/*
 * Checks the Adi meter's settings tab against the meter loaded as "adi". AdiScreen.start plugs a
 * CP2102 adapter with that meter, starts the app and waits for the Adi screen. The test then
 * selects the settings tab, finds each of the four panel fragments and compares their flattened
 * text. The V1/V2 buttons on the digital and current input panels change which input is shown, so
 * those panels are checked again after each press.
 */
package ru.vellevik.mobile.ttm;

import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Tunes_Common;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Tunes_DInputs;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Tunes_IInputs;
import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain_Fragment_Adi_Tunes_Outputs;
import ru.vellevik.stubs.Host;
import ru.vellevik.stubs.Meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Adi settings tab: common settings, digital and current inputs with their V1/V2 buttons, outputs. */
@RunWith(RobolectricTestRunner.class)
public class AdiSettingsTest {

    /**
     * Runs after every test, a failed one too, so each test begins from the state Host.reset
     * leaves.
     */
    @After
    public void reset() {
        Host.reset();
    }

    /** The panel's lines with the padding of the caption column taken out. */
    private static String lines(Fragment f) {
        // Collapses each run of spaces to one and turns each CRLF into "|". For example, " •
        // Сетевой адрес:   005\r\n" becomes " • Сетевой адрес: 005|", and every expected string
        // below is written in this form.
        return AdiScreen.text(f, R.id.textView_Item1_Value).replaceAll(" +", " ").replace("\r\n", "|");
    }

    @Test
    public void showsTheMetersSettings() {
        ActivityTTMMain a = AdiScreen.start(Meter.load("adi", 0));
        AdiScreen.tab(a, AdiScreen.SETTINGS);
        // page waits up to 5 s for the pager to create each fragment, so all four are looked up
        // before any text is read.
        Fragment common = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Tunes_Common.class);
        Fragment dinputs = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Tunes_DInputs.class);
        Fragment iinputs = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Tunes_IInputs.class);
        Fragment outputs = AdiScreen.page(a, ActivityTTMMain_Fragment_Adi_Tunes_Outputs.class);

        // The panels fill only after the meter has been read, so the test waits for address 005
        // before comparing whole texts.
        assertTrue(Host.waitFor(() -> lines(common).contains("005"), 5000));
        assertEquals(" • Сетевой адрес: 005| • Отчетный час: 08| • Отчетные сутки: 25| • Питерфлоу: Да| • Скорость(бод): 9600|",
                lines(common));
        assertEquals(" • Режим: счет имп.| • Уровень сигн.: НР| • Вес имп.(л/имп.): 2.5| • Tантидр.(мс): 20|", lines(dinputs));
        assertEquals(" • Pmax (МПа): 1.6|", lines(iinputs));
        assertEquals(" • Тип выхода: ток| • Gmin (м³/ч): 0.5| • Gmax (м³/ч): 40.0|", lines(outputs));

        // V2 moves both input panels to their second input, and every value in the lines below
        // differs from its V1 counterpart above.
        dinputs.getView().findViewById(R.id.buttonV2).performClick();
        iinputs.getView().findViewById(R.id.buttonV2).performClick();
        assertEquals(" • Режим: дискр.вход| • Уровень сигн.: НЗ| • Вес имп.(л/имп.): 10.0| • Tантидр.(мс): 50|", lines(dinputs));
        assertEquals(" • Pmax (МПа): 2.5|", lines(iinputs));

        // Pressing V1 again must bring back the first input's pulse-count mode.
        dinputs.getView().findViewById(R.id.buttonV1).performClick();
        assertTrue(lines(dinputs).contains("счет имп."));
    }
}
