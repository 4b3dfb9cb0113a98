/*
 * Tests MainActivity's map against the local server. The map always has two layers: a local tiled
 * layer and a graphics layer of markers. assertShows checks the title, the tile package path, the
 * marker count and the map centre after each action. Campus picks go through the title popup list,
 * and the mode button switches the tile package and centre for the current campus. Also checked
 * are marker label bitmaps and the error toast when the server is down.
 */
package com.dorsaria.lzdxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import campus.CampusServer;

import com.dorsaria.lzdxmap.activity.MainActivity;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.map.Graphic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MapTest {
	private MainActivity main;
	private MapView map;

	@Before
	public void openMap() throws Exception {
		// Each test starts the server, so marker data loads when the activity starts.
		CampusServer.start(1, "1.0");
		main = Robolectric.setupActivity(MainActivity.class);
		map = (MapView) main.findViewById(R.id.map);
	}

	private GraphicsLayer markers() {
		// Layer 1 is the marker layer; layer 0 is the local tile package.
		return (GraphicsLayer) map.getLayers().get(1);
	}

	/** 地图显示瓦片包tpk和它的标点图层（有count个标点），中心在(x, y)，标题为title */
	private void assertShows(String title, String tpk, int count, double x, double y) {
		assertEquals(title, ((TextView) main.findViewById(R.id.dh_title)).getText().toString());
		assertEquals(2, map.getLayers().size());
		assertEquals("file:///mnt/sdcard/ldmapdata/" + tpk, ((ArcGISLocalTiledLayer) map.getLayers().get(0)).getPath());
		// Markers arrive asynchronously, so the count is waited for before the centre is checked.
		AppTestRunner.waitFor(() -> markers().getGraphics().size() == count);
		assertEquals(x, map.getCenter().getX(), 0);
		assertEquals(y, map.getCenter().getY(), 0);
	}

	@Test
	public void opensOnTheMainCampusWithHotspots() {
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The loading dialog is shown while the markers are fetched and is gone once they are
		// drawn.
		assertEquals("正在加载数据...", shadowOf(wait).getMessage().toString());
		assertShows("本部", "lzdx.tpk", 4, 10734, -7294);
		// The first graphic in the layer's map is the one expected at (10650, -7210).
		Graphic library = markers().getGraphics().values().iterator().next();
		assertEquals(10650, library.getGeometry().getX(), 0);
		assertEquals(-7210, library.getGeometry().getY(), 0);
		assertEquals(66, ((BitmapDrawable) library.getSymbol().getDrawable()).getBitmap().getWidth());
		assertFalse(wait.isShowing());

		// A new activity with no server shows the error toast and also closes its loading dialog.
		CampusServer.stop();
		main = Robolectric.setupActivity(MainActivity.class);
		AppTestRunner.waitFor(() -> "系统出现异常，请与系统管理员联系！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private void pick(int position) {
		// Opens the title's popup list of campuses.
		main.onTitleButtonClick(null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Clicking a row closes the popup and switches the map.
		shadowOf((ListView) popup.getContentView().findViewById(R.id.list)).performItemClick(position);
		assertFalse(popup.isShowing());
	}

	@Test
	public void titleListSwitchesCampus() {
		// Row 1 is 医学院, row 2 is 榆中 on its own tile package lzdx2.tpk, and row 0 returns to 本部.
		pick(1);
		assertShows("医学院", "lzdx.tpk", 4, 12734, -10294);
		pick(2);
		assertShows("榆中", "lzdx2.tpk", 2, 10734, -10294);
		pick(0);
		assertShows("本部", "lzdx.tpk", 4, 10734, -7294);
		main.onTitleButtonClick(null);
		// A second click closes the open popup instead of opening another.
		main.onTitleButtonClick(null);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void modeButtonTogglesTheView() {
		// The mode button alternates between the north-east tiles (lzdx.tpk) and the south-west
		// tiles (lzdx1.tpk) for 本部, moving both the centre and the markers.
		main.findViewById(R.id.dl_title_mode).performClick();
		assertShows("本部", "lzdx1.tpk", 4, 4786, -6862);
		assertEquals("地图已切换为西南视角", ShadowToast.getTextOfLatestToast());
		assertEquals(4870, markers().getGraphics().values().iterator().next().getGeometry().getX(), 0);
		main.findViewById(R.id.dl_title_mode).performClick();
		assertShows("本部", "lzdx.tpk", 4, 10734, -7294);
		assertEquals("地图已切换为东北视角", ShadowToast.getTextOfLatestToast());
		pick(2);
		// 榆中's south-west view uses lzdx3.tpk with its own centre.
		main.findViewById(R.id.dl_title_mode).performClick();
		assertShows("榆中", "lzdx3.tpk", 2, 5069, -5600);
		assertEquals("地图已切换为西南视角", ShadowToast.getTextOfLatestToast());
		pick(1);
		main.findViewById(R.id.dl_title_mode).performClick();
		// The toggle after pick(1) again ends on the south-west tiles, so that campus pick left
		// the map on the north-east view.
		assertShows("医学院", "lzdx1.tpk", 4, 3269, -3791);
	}

	@Test
	public void labelWidthCountsChineseTwice() {
		// Chinese characters count 2 each and others 1, so "A楼" is 3 and "图书馆" is 6.
		assertEquals(3, main.chineseLength("A楼"));
		assertEquals(6, main.chineseLength("图书馆"));
		Bitmap label = ((BitmapDrawable) main.getMarkPicture("A楼")).getBitmap();
		// For "A楼" the label bitmap is 33 by 35 px.
		assertEquals(33, label.getWidth());
		assertEquals(35, label.getHeight());
		// An empty label throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> main.getMarkPicture(""));
	}
}
