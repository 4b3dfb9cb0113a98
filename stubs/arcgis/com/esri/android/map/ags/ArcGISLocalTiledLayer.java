/* ArcGIS 地图 SDK 的替身：本地瓦片包图层，只记住瓦片包的路径。 */
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

/**
 * Only the path is kept here, whereas the ArcGIS SDK layer opens the tile package and draws its
 * tiles.
 */
public class ArcGISLocalTiledLayer extends Layer {
	private final String path;

	public ArcGISLocalTiledLayer(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
