/*
 * Hosts the app's drawer-based main screen. onCreate wires together the Activities, DeviceManager,
 * Notifier and Preferences singletons, registers a USB broadcast receiver, builds the slider menu
 * and starts device monitoring. Resume, pause and USB detach are passed to DeviceManager as
 * MainFormEvents, and preferences are saved on each pause. Drawer calls go to
 * ActivityTTMMain_Drawer. Screen switches go first to the hosted ActivityTTMMain_Fragment and then
 * to DeviceManager. The About dialog reports back through onAboutResult, which only traces the
 * value.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import ru.vellevik.activities.basic_acticities.activity_with_drawer.Activity_With_Drawer;
import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.interfaces.IMainActivity;
import ru.vellevik.mobile.ttm.gloabals.Activities;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Notifier;
import ru.vellevik.mobile.ttm.gloabals.Preferences;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain extends Activity_With_Drawer implements IMainActivity
{
	private String TAG;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0x111;

	private static final int DIALOG_ABOUT_ID = 0;
	/**
	 * Argument handed to the About dialog, which returns it plus one, so onAboutResult receives
	 * 13.
	 */
	private static final int mAboutParam = 12;

	private ActivityTTMMain_Drawer mDrawer;

	PendingIntent mPermissionIntent;
	/**
	 * Registered in onCreate for both the permission action and detach, and unregistered in
	 * onDestroy; onReceive acts only on the detach action.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// When a device is disconnected
			if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				synchronized (this)
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					Tracer.get().traceUsbEvents(TAG, "USB device detached " + device);
					// The detach is not handled here; DeviceManager receives it as a main-form
					// event.
					DeviceManager.get().setMainFormEvents(DeviceManager.MainFormEvents.UsbDetached);
				}
			}
		}
	};

	public ActivityTTMMain()
	{
		// The tag has the form "<app name>/ActivityTTMMain" and prefixes every trace from this
		// activity.
		TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
		Tracer.get().traceActivities(this.TAG, "Constructor");
	}

	private void createDrawer()
	{
		Tracer.get().traceActivities(this.TAG, "createDrawer");
		mDrawer = new ActivityTTMMain_Drawer(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The singletons are first obtained here with this activity as the context; later calls in
		// this class use the no-argument get() forms.
		Activities activities = Activities.get(this);
		DeviceManager deviceManager = DeviceManager.get(this);
		Notifier notifierManager = Notifier.get(this);
		Preferences.get(this).restore();
		// Before super.onCreate, which sets the content view.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		Tracer.get().traceActivities(this.TAG, "onCreate: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));
		// The broadcast PendingIntent carrying the USB permission action is stored in Activities
		// through setPermissionIntent below.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);

		activities.setPermissionIntent(mPermissionIntent);
		// The base class builds the fragment through createFragment, so this cast matches the type
		// returned there.
		ActivityTTMMain_Fragment fragment = (ActivityTTMMain_Fragment) super.getFragment();
		activities.setFragment(fragment);

		// Notifier is given the INotifier that Activities supplies, and this happens after the
		// fragment has been registered with Activities.
		notifierManager.setINotifier(activities.getINotifier());

		createDrawer();
		deviceManager.startMonitoring();

		// The write permission is requested on every create while it is not granted, and the
		// answer arrives in onRequestPermissionsResult.
		if (!checkForExternalStoragePermission())
		{
			requestForExternalStoragePermission();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Tracer.get().traceActivities(this.TAG, "onStart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Tracer.get().traceActivities(this.TAG, "onResume");
		DeviceManager.get().setMainFormEvents(DeviceManager.MainFormEvents.Resume);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Tracer.get().traceActivities(this.TAG, "onPause");
		DeviceManager.get().setMainFormEvents(DeviceManager.MainFormEvents.Pause);
		// Saving on each pause pairs with the restore done at the start of onCreate.
		Preferences.get().store();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Tracer.get().traceActivities(this.TAG, "onStop");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Tracer.get().traceActivities(this.TAG, "onDestroy");
		// Balances the registerReceiver in onCreate, so the receiver is registered only while the
		// activity exists.
		unregisterReceiver(mUsbReceiver);
	}

	@Override
	protected Fragment createFragment()
	{
		Tracer.get().traceActivities(this.TAG, "createFragment");
		return new ActivityTTMMain_Fragment();
	}

	@Override
	public void onAbout()
	{
		FragmentManager fm = getSupportFragmentManager();
		ActivityTTMMain_AboutDlg dialog = ActivityTTMMain_AboutDlg.newInstance(mAboutParam);
		// DIALOG_ABOUT_ID is the request code on the target fragment, but the dialog reports its
		// result by casting its activity to IMainActivity.
		dialog.setTargetFragment(super.getFragment(), DIALOG_ABOUT_ID);
		dialog.show(fm, this.TAG);
	}

	@Override
	public void onAboutResult(int paramResult)
	{
		Tracer.get().traceActivities(this.TAG, "onActivityResult: result == " + paramResult);
	}

	@Override
	public void openDrawer()
	{
		// mDrawer stays null until createDrawer runs in onCreate, and until then the drawer calls
		// do nothing or return false.
		if (mDrawer != null)
		{
			mDrawer.openDrawer();
		}
	}

	@Override
	public void closeDrawer()
	{
		if (mDrawer != null)
		{
			mDrawer.closeDrawer();
		}
	}

	@Override
	public boolean isDrawerOpen()
	{
		if (mDrawer != null)
		{
			return mDrawer.isDrawerOpen();
		}
		return false;
	}

	@Override
	public void showScreen(Activities.Screens screen)
	{
		try
		{
			// The fragment is switched first and DeviceManager is told second; any exception, such
			// as a failed cast, is traced and not rethrown.
			Fragment fragment = super.getFragment();
			if (fragment != null)
			{
				((ActivityTTMMain_Fragment)fragment).showScreen(screen);
				DeviceManager.get().showDevice(screen);
			}
		}
		catch (Exception e)
		{
			Tracer.get().traceException(this.TAG, "Exception", e);
		}
	}

	@Override
	public boolean checkForExternalStoragePermission()
	{
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return permissionCheck == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void requestForExternalStoragePermission()
	{
		ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE:
				if(grantResults.length > 0)
				{
					int result = grantResults[0];
				}
		}
	}
}
