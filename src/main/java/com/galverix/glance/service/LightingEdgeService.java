/*
 * Manages a single edge-lighting overlay view inside a parent ViewGroup. showEdge builds a fresh
 * view through the shared EdgeViewBuilder, reading colour, style, stroke width and duration from
 * prefs. destroyEdge, hideEdge and suspend remove that view. The suspended flag, set from
 * power-save state at construction and by suspend, blocks showEdge until resume clears it.
 */
package com.galverix.glance.service;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galverix.glance.BlinkEdgeView;
import com.galverix.glance.EdgeView;
import com.galverix.glance.EdgeViewBuilder;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.LightingEdgeView;
import com.galverix.glance.RunningEdgeView;
import com.galverix.glance.util.GlanceUtils;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

public class LightingEdgeService  {

	private EdgeView edgeView;
	
	private PrefsManager prefs;
	private boolean suspended;

	private EdgeViewBuilder edgeViewBuilder;

	public LightingEdgeService(Context context) {
		try {
			edgeViewBuilder = new EdgeViewBuilder(context);
			prefs = GlanceApp.getSharedPrefWrapper(context);
			suspended = GlanceUtils.isPowerSaveActive(context);
			Logger.debug("Create Lighting Edge Service..............");
		} catch (Exception e) {
			Logger.logException(e.getMessage(), e);
		}
	}

	/**
	 * Maps the edge_style pref to a view class; flash_edge and any unknown value give
	 * LightingEdgeView.
	 */
	private Class edgeClassFor(String name) {
		Class edgeClass = LightingEdgeView.class;
		if ("flash_edge".equals(name)) {
			edgeClass = LightingEdgeView.class;
		} else if ("blink_edge".equals(name)) {
			edgeClass = BlinkEdgeView.class;
		} else if ("run_edge".equals(name)) {
			edgeClass = RunningEdgeView.class;
		}
		return edgeClass;
	}

	/**
	 * Full-screen translucent params anchored top-left, so the edge covers the whole parent.
	 */
	private WindowManager.LayoutParams createLayoutParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.TOP | Gravity.START;
		return params;
	}

	public void resume() {
		// Only clears the flag; no view is re-added until the next showEdge call.
		suspended = false;
	}

	public void destroyEdge(ViewGroup parent) {
		try {
			if (edgeView != null) {
				edgeView.hide();
				try { parent.removeView(edgeView); } catch (Exception e) {}
				edgeView = null;
				Logger.debug("Edge Service destroyed..............");
			}
		} catch (Exception e) {
			Logger.error("Edge onDestroy exception: " + e.getMessage());
		}
	}
	
	public void showEdge(ViewGroup parent, String type, int notificationColor) {
		// A new view is built only when none is showing, the service is not suspended and
		// edge_enable is on; a leftover invisible view is removed first.
		if ((edgeView == null || edgeView.getVisibility() != View.VISIBLE) && !suspended && prefs.getBoolean("edge_enable", false)) {
			if (edgeView != null) {
				try { parent.removeView(edgeView); } catch (Exception e) {}
				edgeView = null;
			}
			
			// With edge_default_color on, the notification's colour is used, and a colour of 0
			// falls back to edge_primary_color.
			int primaryColor = (prefs.getBoolean("edge_default_color", true)) ? 
												notificationColor : prefs.getInt("edge_primary_color", Color.RED);
					
			int mixedColor = prefs.getInt("edge_mixed_color", Color.MAGENTA);
			boolean mixedColors = prefs.getBoolean("edge_enable_mixed", false);
			if(primaryColor == 0){
				primaryColor = prefs.getInt("edge_primary_color", Color.RED);
			}
			if (mixedColors) {
				edgeViewBuilder.setColors(primaryColor, mixedColor);
			} else {
				edgeViewBuilder.setColors(new int[] {primaryColor});
			}
			Class edgeClass = edgeClassFor(prefs.getString("edge_style", "flash_edge"));
		    // edge_anim_duration is in seconds, so the default 7 becomes 7000 ms.
		    this.edgeView = edgeViewBuilder.setStrokeWidth(prefs.getInt("edge_size", 5))
				.setDuration(prefs.getInt("edge_anim_duration", 7) * 1000).createView(edgeClass);
		    WindowManager.LayoutParams params = createLayoutParams();
			parent.addView(edgeView, params);
		}
	}
	
	public void suspend(ViewGroup parent) {
		suspended = true;
		if (edgeView != null) {
			try { parent.removeView(edgeView); } catch (Exception e) {}
			edgeView = null;
		}
	}
	
	public void hideEdge(ViewGroup parent) {
		// Unlike destroyEdge, this does not call hide first, and with a null parent it just drops
		// the reference.
		if (edgeView != null) {
			if (parent != null) {
				try { parent.removeView(edgeView); } catch (Exception e) {}
			}
			edgeView = null;
		}
	}
	
}
