/* ArcGIS 地图 SDK 的替身：标点图层，按编号保存加入的图形，不绘制。 */
package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphicsLayer extends Layer {
	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;

	/** 加入一个图形，返回它的新编号 */
	public int addGraphic(Graphic graphic) {
		// Ids here just count up from 1; the SDK assigns its own.
		graphics.put(nextId, graphic);
		return nextId++;
	}

	public void removeGraphic(int id) {
		graphics.remove(id);
	}

	public Map<Integer, Graphic> getGraphics() {
		return graphics;
	}
}
