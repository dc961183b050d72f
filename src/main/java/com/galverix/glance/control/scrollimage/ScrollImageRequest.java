/*
 * Carries what one scrolling image needs: the loader that draws it, a name, and either a resource
 * id or a title.
 */
package com.galverix.glance.control.scrollimage;

public class ScrollImageRequest {
	private ScrollImageLoader displayer;
	private String name;
	private int resId;
	private String title;
	
	public static ScrollImageRequest create(ScrollImageLoader displayer,
			String name, int resId) {
		// setDisplayer returns the request so it can be chained; the other setters return nothing,
		// so they are called one by one.
		ScrollImageRequest req = new ScrollImageRequest().setDisplayer(displayer);
		req.setName(name);
		req.setResId(resId);
		return req;
	}
	
	/**
	 * Builds a title-based request. resId is left at its int default of 0, just as the
	 * resource-based factory leaves title null.
	 */
	public static ScrollImageRequest create(ScrollImageLoader displayer,
			String name, String title) {
		ScrollImageRequest req = new ScrollImageRequest().setDisplayer(displayer);
		req.setName(name);
		req.setTitle(title);
		return req;
	}
	
	public ScrollImageRequest setDisplayer(ScrollImageLoader displayer) {
		this.displayer = displayer;
		return this;
	}
	
	public ScrollImageLoader getDisplayer() {
		return displayer;
	}
	
	public void setResId(int resId) {
		this.resId = resId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public int getResId() {
		return resId;
	}
	
	public String getTitle() {
		return title;
	}
}
