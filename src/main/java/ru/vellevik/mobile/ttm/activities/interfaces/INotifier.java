package ru.vellevik.mobile.ttm.activities.interfaces;

/**
 * Interface which allows to communicate from Activity to Fragment or to/from other classes
 */
public interface INotifier
{
	/**
	 * Set on Notifier by ActivityTTMMain.onCreate, taken from Activities.getINotifier().
	 */
	void onUpdateCurrentValues();
	void onCommunicationStatusChanged();
}
