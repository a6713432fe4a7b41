/*
 * Shows the device connection state as a status text and a pair of looping images, driven by the
 * status that DeviceManager reports. onCreateView binds the views and animations, marks the
 * fragment initialized, then runs updateAnimation and updateView; before that, both methods return
 * at once. updateView turns the current status into text and starts an animation only when none is
 * playing. Each end of the connection or no-connection animation calls updateAnimation again, so
 * one of the two keeps replaying for as long as the view lives. Tapping the smartphone or device
 * image plays a one-shot trembling animation that cannot restart until it ends.
 */
package ru.vellevik.mobile.ttm.activities.main_activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import ru.vellevik.activities.interfaces.IActivity_Main_Fragment;
import ru.vellevik.mobile.ttm.R;
import ru.vellevik.mobile.ttm.devices.BasicDevice;
import ru.vellevik.mobile.ttm.devices.Piterflow.PiterflowDevice;
import ru.vellevik.mobile.ttm.devices.TV7.TV7Device;
import ru.vellevik.mobile.ttm.gloabals.DeviceManager;
import ru.vellevik.mobile.ttm.gloabals.Tracer;

public class ActivityTTMMain_Fragment_CommSearch extends Fragment implements IActivity_Main_Fragment {
    /**
     * Log tag built from the tracer's app name and the runtime class name, passed to every trace
     * call in this class.
     */
    private String TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();

    //current elements
    private TextView mTextConnectionInfo;
    private ImageView mImageDevice;
    private ImageView mImageSmartphone;
    private ImageView mImageNoConnection;
    private ImageView mImageConnectionData;

    /**
     * Starts at Size, and is set back to it with each new view, so the first updateAnimation call
     * sees a change and sets the image visibility, unless getMainStatus itself returns Size.
     */
    DeviceManager.MainStatus mStatusPrev = DeviceManager.MainStatus.Size;

    /**
     * Set only at the end of binding in onCreateView. updateView, updateAnimation and the two
     * start helpers return at once while it is false, so a call that arrives before the view is
     * bound touches no null views.
     */
    private boolean mIsInitialized = false;

    private Animation mAnimationNoConnection;
    private Animation mAnimationConnection;
    private Animation mAnimationTremblingSmartphone;
    private Animation mAnimationTremblingDevice;
    /**
     * True from the start of a connection or no-connection animation until its end listener runs.
     * updateView checks it so that a status refresh does not restart an animation mid-play; the
     * end listener picks up the new status instead.
     */
    private boolean mIsAnimationRunning = false;
    /**
     * These two flags guard the tap-triggered trembling: each is set before its animation starts
     * and cleared in its end listener, so taps made during play are ignored.
     */
    private boolean mIsAnimationTremblingSmartphoneRunning = false;
    private boolean mIsAnimationTremblingDeviceRunning = false;

    public ActivityTTMMain_Fragment_CommSearch() {
        Tracer.get().traceActivities(TAG, "Constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Tracer.get().traceActivities(TAG, "onCreate: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Tracer.get().traceActivities(TAG, "onCreateView: savedInstanceState " + ((savedInstanceState == null) ? "== null" : "!= null"));
        final View view = inflater.inflate(R.layout.ttm_main_commsearch, container, false);

        //Инициализация текущих параметров.
        mTextConnectionInfo = (TextView) view.findViewById(R.id.textConnectionInfo);
        // Each Animation object is loaded once per view and reused for every replay, which is why
        // the running flags, not new instances, track its state.
        mAnimationNoConnection = AnimationUtils.loadAnimation(activity, R.anim.comm_search_noconnection);
        mAnimationConnection = AnimationUtils.loadAnimation(activity, R.anim.comm_search_connection);
        mAnimationTremblingSmartphone = AnimationUtils.loadAnimation(activity, R.anim.comm_search_trembling_smartphone);
        mAnimationTremblingDevice = AnimationUtils.loadAnimation(activity, R.anim.comm_search_trembling_device);

        mImageSmartphone = (ImageView) view.findViewById(R.id.imageSmartphone);
        mImageNoConnection = (ImageView) view.findViewById(R.id.imageNoConnection);
        mImageDevice = (ImageView) view.findViewById(R.id.imageDevice);
        mImageConnectionData = (ImageView) view.findViewById(R.id.imageConnectionData);
        mImageNoConnection.setVisibility(View.INVISIBLE);
        mImageConnectionData.setVisibility(View.INVISIBLE);
        // The new images are hidden, so the next updateAnimation must set their visibility again.
        mStatusPrev = DeviceManager.MainStatus.Size;

        mIsInitialized = true;
        // Animation is started before updateView because updateAnimation sets mIsAnimationRunning.
        // The updateAnimation call at the end of updateView is then skipped, so the first
        // animation is not started twice.
        updateAnimation();

        updateView();

        mAnimationNoConnection.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            // Each finished status animation clears the flag and calls updateAnimation, which
            // reads the status afresh and starts the next run. This is what makes the animation
            // loop and follow status changes.
            public void onAnimationEnd(Animation animation) {
                mIsAnimationRunning = false;
                updateAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAnimationConnection.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mIsAnimationRunning = false;
                updateAnimation();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mImageSmartphone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Ignore taps while the trembling animation plays; the flag is cleared in the
                // listener below.
                if (!mIsAnimationTremblingSmartphoneRunning) {
                    mIsAnimationTremblingSmartphoneRunning = true;
                    mImageSmartphone.startAnimation(mAnimationTremblingSmartphone);
                }
            }
        });
        mAnimationTremblingSmartphone.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mIsAnimationTremblingSmartphoneRunning = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mImageDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!mIsAnimationTremblingDeviceRunning) {
                    mIsAnimationTremblingDeviceRunning = true;
                    mImageDevice.startAnimation(mAnimationTremblingDevice);
                }
            }
        });
        mAnimationTremblingDevice.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mIsAnimationTremblingDeviceRunning = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        return view;
    }

    /**
     * Maps the DeviceManager main status to a status text, shows and traces it, then refreshes the
     * animation if none is playing.
     */
    public void updateView() {
        if (!mIsInitialized)
            return;

        //Получить сведения о состоянии связи.
        String connectionInfo = "";
        DeviceManager devManager = DeviceManager.get();
        DeviceManager.MainStatus mainStatus = devManager.getMainStatus();
        switch (mainStatus) {
            case Idle:
                connectionInfo = "Ожидание подключения";
                break;
            case SearchForDevice:
                connectionInfo = "Установка соединения";
                break;
            case OpenUsbConnectionFailed:
                connectionInfo = "Не удалось открыть USB соединение";
                break;
            case GetDeviceFinderFailed:
                connectionInfo = "Не удалось найти адаптер устройств";
                break;
            case OpenPort:
                connectionInfo = "Открытие порта";
                break;
            case OpenPortFailed:
                connectionInfo = "Не удалось открыть порт";
                break;
            case CloseConnection:
                connectionInfo = "Закрытие соединения";
                break;
            case DeviceIdentification:
                connectionInfo = "Идентификация устройства";
                break;
            case DeviceFound: {
                connectionInfo = "Устройство найдено";

                // For a found device, a second line with the device type and serial number is
                // appended. Any other BasicDevice subtype, or a null current device, leaves only
                // the first line.
                BasicDevice basicDevice = devManager.getCurrentDevice();
                if (basicDevice != null) {
                    if (basicDevice instanceof TV7Device) {
                        TV7Device tv7 = (TV7Device) basicDevice;
                        // %06d pads the serial to six digits with leading zeros, so 4521 becomes
                        // 004521; longer numbers are printed in full.
                        connectionInfo += String.format(Locale.getDefault(), "\r\nТВ7 №%06d", tv7.getSerialNumber());
                    } else if (basicDevice instanceof PiterflowDevice) {
                        PiterflowDevice pf = (PiterflowDevice) basicDevice;
                        connectionInfo += String.format(Locale.getDefault(), "\r\nПитерфлоу №%06d", pf.getSerialNumber());
                    }
                }
            }
            break;
            case IdentificationFailed:
                connectionInfo = "Не удалось идентифицировать устройство";
                break;
        }

        //Отобразить сведения о состоянии связи.
        if (mTextConnectionInfo != null) {
            mTextConnectionInfo.setText(connectionInfo);

            Tracer.get().traceActivities(TAG, connectionInfo);
        }

        // While an animation plays, its end listener will call updateAnimation, so calling it here
        // as well would restart the animation early.
        if (!mIsAnimationRunning)
            updateAnimation();
    }

    /**
     * Starts one run of the connection-data animation and marks it as running; its end listener
     * continues the loop.
     */
    private void onAnimationConnection() {
        if (!mIsInitialized)
            return;

        mImageConnectionData.startAnimation(mAnimationConnection);
        mIsAnimationRunning = true;
    }

    private void onAnimationNoConnection() {
        if (!mIsInitialized)
            return;

        mImageNoConnection.startAnimation(mAnimationNoConnection);
        mIsAnimationRunning = true;
    }

    /**
     * Shows the image that matches the current status and starts that image's animation.
     */
    private void updateAnimation() {
        if (!mIsInitialized)
            return;

        DeviceManager devManager = DeviceManager.get();
        DeviceManager.MainStatus mainStatus = devManager.getMainStatus();

        try {
            // Visibility is changed only when the status differs from the last one applied. For
            // example, going from SearchForDevice to DeviceFound hides the no-connection image and
            // shows the connection-data image, while DeviceFound again on the next loop changes
            // nothing.
            if (mStatusPrev != mainStatus) {
                switch (mainStatus) {
                    case DeviceFound:
                        mImageNoConnection.setVisibility(View.INVISIBLE);
                        mImageConnectionData.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mImageNoConnection.setVisibility(View.VISIBLE);
                        mImageConnectionData.setVisibility(View.INVISIBLE);
                        break;
                }
                // Recorded only inside the try, so if setting visibility throws, the next call
                // tries the change again.
                mStatusPrev = mainStatus;
            }
        } catch (Exception ignored) {
        }

        try {
            // Runs on every call, whether the status changed or not: DeviceFound plays the
            // connection animation and every other status plays the no-connection one. Exceptions
            // are caught and dropped.
            switch (mainStatus) {
                case DeviceFound:
                    onAnimationConnection();
                    break;
                default:
                    onAnimationNoConnection();
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
