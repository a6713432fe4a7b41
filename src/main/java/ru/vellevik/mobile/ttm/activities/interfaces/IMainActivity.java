package ru.vellevik.mobile.ttm.activities.interfaces;

import ru.vellevik.mobile.ttm.gloabals.Activities;

/**
 * Interface which allows to communicate from views to ActivityTTMMain
 */
public interface IMainActivity
{
	void onAbout();
	/**
	 * Called by the About dialog when OK is pressed, with its parameter plus one.
	 */
	void onAboutResult(int paramResult);
	void openDrawer();
	void closeDrawer();
	boolean isDrawerOpen();
	void showScreen(Activities.Screens screen);
	boolean checkForExternalStoragePermission();
	void requestForExternalStoragePermission();
}
