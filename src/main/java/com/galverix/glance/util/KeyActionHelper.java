/*
 * Maps key action numbers to corner icons and carries out action 1 (camera), action 2 (torch
 * toggle) and action 3 (dialer); other numbers do nothing. The torch state lives in two static
 * fields shared by every call, so each press of action 2 flips the state left by the previous
 * press. Below Android M the torch keeps a legacy Camera open with a preview running; from M on it
 * uses CameraManager.setTorchMode and holds no camera.
 */
package com.galverix.glance.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.galverix.glance.R;

import java.io.IOException;

public class KeyActionHelper {

	/**
	 * Non-null only while the legacy torch path holds the camera open.
	 */
	private static Camera torchCamera  = null;
	private static boolean torchOn = false;
	// drawable resource ids, one per key action
	private static final int [] ICON_RES_IDS = {
										R.drawable.ic_corner_unlock,
										R.drawable.ic_corner_camera,
										R.drawable.ic_corner_torch,
										R.drawable.ic_corner_dialer,
										R.drawable.ic_corner_unlock,
										R.drawable.ic_corner_unlock
									};

	/**
	 * action must be 0 to 5, or ArrayIndexOutOfBoundsException is thrown; actions 0, 4 and 5 share
	 * the unlock icon.
	 */
	public static int getIconResId(int action) {
		return ICON_RES_IDS[action];
	}

	public static void performKeyAction(Context context, int action) {
		switch (action) {
			case 1:
				try {
					// The secure action can open the camera over the lock screen; if no activity
					// resolves it, the plain still-image action is used instead.
					Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
					cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (cameraIntent.resolveActivity(context.getPackageManager()) == null) {
						cameraIntent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
					}
					context.startActivity(cameraIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("KEY_ACTION_CAMERA: " + e.getMessage());
				}
				break;
			case 2:
				try {
					// Without a flash unit nothing happens and the torch state is left unchanged.
					if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						return;
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//camera 1
						if (torchCamera == null) {
							torchCamera = Camera.open();
							Camera.Parameters p = torchCamera.getParameters();
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							torchCamera.setParameters(p);
							// A texture is attached as the preview target for the startPreview
							// call below; an IOException from attaching it is ignored.
							SurfaceTexture surfaceTexture = new SurfaceTexture(0);

							try {
								torchCamera.setPreviewTexture(surfaceTexture);
							} catch (IOException ioe) {
							}
						}

						if (!torchOn) {
							Camera.Parameters p = torchCamera.getParameters();
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							torchCamera.setParameters(p);
							torchCamera.startPreview();

							torchOn = true;
						} else {
							Camera.Parameters p = torchCamera.getParameters();
							p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							torchCamera.setParameters(p);
							torchCamera.stopPreview();
							torchCamera.release();
							torchCamera = null;
							torchOn = false;
						}
					} else { //camera2
						CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
						try {
							// Only the first camera id in the list is switched.
							String cameraId = cameraManager.getCameraIdList()[0];

							if (!torchOn) {
								cameraManager.setTorchMode(cameraId, true);
								torchOn = true;
							} else {
								cameraManager.setTorchMode(cameraId, false);
								torchOn = false;
							}
						} catch (CameraAccessException e) {
							e.printStackTrace();
							Logger.error(e.getMessage());
						}
					}

				} catch (Exception e) {
					// After any failure the next press starts from "off" and reopens the camera, so
					// the one held now is released first.
					if (torchCamera != null) {
						torchCamera.release();
					}
					torchCamera = null;
					torchOn = false;
					Logger.error(e.getMessage());
				}
				break;
			case 3:
				try {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + "123131232"));
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(callIntent);
				} catch (Exception e) {
					Logger.error("KEY_ACTION_DIAL: " + e.getMessage());
					e.printStackTrace();
				}
				break;
		}
	}
}
