/*
 * Shows the About dialog, with the app version and build date from Service under localized labels.
 * The integer given to newInstance is kept in the fragment arguments and read back in
 * onCreateDialog. When OK is pressed, that value plus one is sent to the hosting activity through
 * IMainActivity.onAboutResult.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.activities.interfaces.IMainActivity;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Service;

public class ActivityTTMMain_AboutDlg extends DialogFragment
{
	private String TAG;

	private static final String ARG_OBJECT_IN = "dataIn";

	private int mParamIn;

	private TextView mTextVersion;
	private TextView mTextBuild;

	/**
	 * Keeping the value in the arguments Bundle lets it survive when the framework recreates the
	 * fragment through the no-argument constructor.
	 */
	public static ActivityTTMMain_AboutDlg newInstance(int data)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_OBJECT_IN, data);

		ActivityTTMMain_AboutDlg fragment = new ActivityTTMMain_AboutDlg();
		fragment.setArguments(args);
		return fragment;
	}

	public ActivityTTMMain_AboutDlg()
	{
		this.TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Tracer.get().traceActivities(this.TAG,"onCreateDialog: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

		// getArguments holds the value only when the dialog was built through newInstance.
		mParamIn = getArguments().getInt(ARG_OBJECT_IN);

		// The layout is inflated with no parent because the AlertDialog hosts it through setView.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.ttm_main_about_dlg, null);
		String szAppVersion = getResources().getString(R.string.app_version);
		String szAppBuild = getResources().getString(R.string.app_build);

		mTextVersion = (TextView)v.findViewById(R.id.textViewVersion);
		mTextBuild = (TextView)v.findViewById(R.id.textViewBuild);

		// Each line reads "<label> <value>" and is formatted with the default locale.
		String szAppName = String.format(Locale.getDefault(), "%s %s", szAppVersion, Service.getAppVersion(getActivity()));
		mTextVersion.setText(szAppName);
		szAppName = String.format(Locale.getDefault(), "%s %s", szAppBuild, Service.getBuildDate(getActivity()));
		mTextBuild.setText(szAppName);

		// OK Button
		return new AlertDialog.Builder(getActivity())
				.setView(v)
				.setTitle(R.string.app_about)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								onFinish();
							}
						})
				.create();
	}

	private void onFinish()
	{
		// For an input of 12 the activity receives 13; sendResult does not pass RESULT_OK on.
		sendResult(Activity.RESULT_OK, mParamIn + 1);
	}

	private void sendResult(int resultCode, int param)
	{
		try
		{
			// If the host does not implement IMainActivity, or the dialog is detached, the
			// exception is caught and traced, and no result is delivered.
			IMainActivity iActivity = (IMainActivity)getActivity();

			iActivity.onAboutResult(param);
		}
		catch (Exception e)
		{
			Tracer.get().traceException(this.TAG, "Exception", e);
		}
	}
}
