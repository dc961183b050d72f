/*
 * Listens to the accelerometer and raises two events. A shake fires when recent changes between
 * readings swing back and forth strongly on one axis. A pick-up fires when the device leaves a
 * roughly flat pose after resting in it for more than ten seconds. onSensorChanged stores each
 * reading's difference from the previous one as a timestamped sample, and at most once every 200
 * ms detectShake scans the last 1.4 s of samples. start must run before stop, since stop
 * unregisters from the manager that start saved.
 */
package com.galverix.glance.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.galverix.glance.GlanceApp;
import com.galverix.glance.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 摇晃检测器
 */
public class ShakeDetector implements SensorEventListener {

	private SensorManager sensorManager;

    /**
     * Time of the last shake scan; because it starts at 0, the first qualifying event scans at
     * once.
     */
    private long lastCheckTime;
    private final List<SensorSample> samples = new ArrayList<SensorSample>();
    private long lastShakeTime = 0;
    /**
     * The previous raw reading; a zero on any axis stops a sample from being recorded.
     */
    private float lastX = 0, lastY = 0, lastZ = 0;

    private boolean onTable = false;
    private long tableStartTime = 0;

	private final ShakeListener listener;
	/**
	 * Index i is the axis. positivePeaks counts swings above +2 on that axis and negativePeaks
	 * counts swings below -2.
	 */
	private final int[] positivePeaks = new int[3];
    private final int[] negativePeaks = new int[3];
    private final int[] lastSigns = new int[3];
    private Context context;
	
	/**
	 * 监听器
	 */
	public interface ShakeListener {
		public void onShake();
        public void onPickedUp();
	}

	private static class SensorSample {
	    public float x, y, z;
	    public long timestamp;


	    public SensorSample(float x, float y, float z, long timestamp) {
	        this.x = x;
	        this.y = y;
	        this.z = z;
	        this.timestamp = timestamp;
	    }

	    public float getAxisValue(int i) {
	        switch (i) {
	        case 0: return x;
	        case 1: return y;
	        default: return z;
	        }
	    }
	}

	/**
	 * 构造方法
	 * @param listener 监听器
	 */
	public ShakeDetector(ShakeListener listener, Context context) {
		this.listener = listener;
        this.context = context;
	}

	private void detectShake() {
	    long start = SystemClock.elapsedRealtime() - 1400;
	    // ignore old values
	    while (samples.size() > 0 && samples.get(0).timestamp < start) {
	        samples.remove(0);
	    }

	    // count sign changes, which is how many times the phone's been shaken
	    Arrays.fill(positivePeaks, 0);
	    Arrays.fill(negativePeaks, 0);
	    Arrays.fill(lastSigns, 0);

        for (SensorSample sample: samples) {
	        for (int i = 0; i < 3; i++) {
	            float v = sample.getAxisValue(i);
	            if (v > 2.0f) {
	                // A peak counts only when the sign flips, so values that stay above 2 count
	                // once, and values between -2 and 2 keep the last sign. For example, 3, 2.5,
	                // -2.5, 0, -3 gives one positive and one negative peak.
	                if (lastSigns[i] < 1) {
	                    positivePeaks[i]++;
	                    lastSigns[i] = 1;
	                }
	            } else if (v < -2.f) {
	                if (lastSigns[i] > -1) {
	                    negativePeaks[i]++;
	                    lastSigns[i] = -1;
	                }
	            }
	        }
	    }

	    for (int i = 0; i < 3; i++) {
	        // Seven peaks each way on one axis means at least 14 alternating peaks inside the
	        // window; the first such axis fires and the scan stops.
	        if (positivePeaks[i] >= 7 && negativePeaks[i] >= 7) {
	            lastX = 0;
                lastY = 0;
                lastZ = 0;
	            lastShakeTime = SystemClock.elapsedRealtime();
	            samples.clear();
	            listener.onShake();
	            break;
	        }
	    }
	}
	
	/**
	 * 停止检测
	 */
	public void stop() {
		sensorManager.unregisterListener(this);
        sensorManager = null;
	}

	/**
	 * 开始检测
	 */
	public void start(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
		
		Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.sensorManager.registerListener(this,
                sensor,
                SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
	    long now = SystemClock.elapsedRealtime();
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Shake samples are gathered only when the sensor_type preference contains shake and the
        // reading follows a fully non-zero one and differs from it.
        if (GlanceApp.getSharedPrefWrapper(context).getString("sensor_type", "[proximity]").contains("shake")
                && lastX != 0 && lastY != 0 && lastZ != 0 &&
                (lastX != x || lastY != y || lastZ != z)) {
            // For 1500 ms after a shake no samples are added, which keeps the tail of that motion
            // from starting another shake.
            if (lastShakeTime != 0 && now - lastShakeTime < 1500) {
                return;
            }

            SensorSample sample = new SensorSample(
                    lastX - event.values[0],
                    lastY - event.values[1],
                    lastZ - event.values[2],
                    now);
            samples.add(sample);

            if (now - lastCheckTime > 200) {
                lastCheckTime = now;
                detectShake();
            }
        }

        // Pick-up tracking runs on every event, whatever the preference. Example: flat from 0 ms
        // and tilted at 12000 ms gives 12000 > 10000 and calls onPickedUp; tilted at 8000 ms only
        // clears the flag.
        if(x > -3 && x < 3 && y > -3 && y < 3) {
            if(!onTable) {
                tableStartTime = SystemClock.elapsedRealtime();
                Logger.debug("accelerometer not isOnTable x: " + x + "===== y: " + y);
            }
            onTable = true;
        } else {
            if(onTable) {
                Logger.debug("accelerometer isOnTable x: " + x + "===== y: " + y + "---- time: " + (now - tableStartTime));
                if(now - tableStartTime > 10000) {
                    Logger.debug("accelerometer open glance begin");
                    Logger.debug("accelerometer isOnTable x: " + x + "===== y: " + y + "---- time: " + (now - tableStartTime));
                    listener.onPickedUp();
                    Logger.debug("accelerometer open glance end");
                }
            }
           onTable = false;
        }

        // Saved after both checks, so each sample uses the reading just before this one.
        lastX = x;
        lastY = y;
        lastZ = z;
	}

}
