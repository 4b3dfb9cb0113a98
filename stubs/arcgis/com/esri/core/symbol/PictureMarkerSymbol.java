/* ArcGIS 地图 SDK 的替身：以图片作标记的符号。 */
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol {
	private final Drawable drawable;
	private float offsetX;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
	}

	/**
	 * Stored but never applied, unlike the SDK.
	 */
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public Drawable getDrawable() {
		return drawable;
	}
}
