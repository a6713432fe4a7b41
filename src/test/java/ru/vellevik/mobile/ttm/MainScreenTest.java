/*
 * Tests the app's own screens with no adapter plugged in. Before each test the main activity is
 * started through Host and left idle for 100 ms. The tests check the waiting search screen, drawer
 * rows that switch the screen and highlight the current one, and the About dialog opened from the
 * context menu. rowColour maps a row's background colour back to one of two colour resources, and
 * list finds the ListView inside the popup menu.
 */
package ru.vellevik.mobile.ttm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.vellevik.mobile.ttm.activities.main_activity.ActivityTTMMain;
import ru.vellevik.stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's own screens, started as the launcher starts it, with no adapter plugged in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityTTMMain mActivity;

    @Before
    public void start() {
        mActivity = Host.start().get();
        // The 100 ms idle lets the first screen lay out before any view is read.
        Host.idle(100);
    }

    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void startsOnTheSearchScreenWaitingForAnAdapter() {
        // With nothing plugged in, the tab title is the search screen's and the connection text
        // reads "Ожидание подключения".
        assertEquals(mActivity.getString(R.string.context_menu_commsearch), Host.text(mActivity, R.id.textViewTab));
        assertEquals("Ожидание подключения", Host.text(mActivity, R.id.textConnectionInfo));
        assertTrue(mActivity.findViewById(R.id.textConnectionInfo).isShown());
    }

    @Test
    public void drawerRowSwitchesTheScreenAndIsHighlighted() {
        // The drawer opens from the main icon. The current row, search, is light grey and the
        // others are white.
        mActivity.findViewById(R.id.main_icon_container).performClick();
        assertTrue(Host.waitFor(mActivity::isDrawerOpen, 20000));
        assertEquals(R.color.color_super_light_gray, rowColour(R.id.viewCommSearch));
        assertEquals(R.color.color_white, rowColour(R.id.viewTv7));

        // Picking TV7 must close the drawer, show the TV7 tabs and hide the connection text.
        // Reopening the drawer then shows the highlight moved to the TV7 row.
        mActivity.findViewById(R.id.viewTv7).performClick();
        assertTrue(Host.waitFor(() -> mActivity.getString(R.string.context_menu_tv7).equals(Host.text(mActivity, R.id.textViewTab)), 20000));
        assertFalse(mActivity.isDrawerOpen());
        assertTrue(mActivity.findViewById(R.id.tab_layout_tv7).isShown());
        assertFalse(mActivity.findViewById(R.id.textConnectionInfo).isShown());

        mActivity.findViewById(R.id.main_icon_container).performClick();
        assertTrue(Host.waitFor(mActivity::isDrawerOpen, 20000));
        assertEquals(R.color.color_super_light_gray, rowColour(R.id.viewTv7));
        assertEquals(R.color.color_white, rowColour(R.id.viewCommSearch));
    }

    @Test
    public void aboutShowsVersionAndBuildDateAndOkClosesIt() throws Exception {
        // The context menu opens as a popup window. The test takes Robolectric's latest popup,
        // finds its ListView and clicks every row whose MenuItem id is the About item.
        mActivity.findViewById(R.id.context_menu_icon_container).performClick();
        Host.idle(100);
        ListView menu = list(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_item_about)
                menu.performItemClick(null, i, i);
        Host.idle(100);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The version line is the app_version string, a space, then the package's versionName.
        String versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        assertEquals(mActivity.getString(R.string.app_version) + " " + versionName,
                ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        // The build line is expected as the fixed millisecond value formatted as dd.MM.yyyy
        // HH:mm:ss with the default time zone and locale.
        assertEquals(mActivity.getString(R.string.app_build) + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(1536904118337L)),
                ((TextView) about.findViewById(R.id.textViewBuild)).getText().toString());

        ((AlertDialog) about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button must dismiss the dialog.
        Host.idle(100);
        assertFalse(about.isShowing());
    }

    /** The colour resource a drawer row's background has. */
    private int rowColour(int id) {
        // Expects the row background to be a ColorDrawable and matches its colour against the
        // resolved resources. Any other colour returns 0, which fails the caller's assertEquals.
        int colour = ((ColorDrawable) mActivity.findViewById(id).getBackground()).getColor();
        for (int res : new int[]{R.color.color_super_light_gray, R.color.color_white})
            if (ContextCompat.getColor(mActivity, res) == colour)
                return res;
        return 0;
    }

    /**
     * Searches depth-first through view groups and returns the first ListView found, or null if
     * there is none.
     */
    private static ListView list(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = list(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
