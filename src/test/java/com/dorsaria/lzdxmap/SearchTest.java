/*
 * Tests SearchActivity's unit list and its PullToRefreshView against the local server. drag
 * scrolls the list to the end it pulls toward and then sends a down, five moves and an up to the
 * pull view. Footer pulls load the next page, header pulls reload the first page, and refreshes
 * fire only for long enough pulls with the right lock and state. The last test sends a picked unit
 * back to MainActivity and checks where it is marked.
 */
package com.dorsaria.lzdxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import campus.CampusServer;

import com.dorsaria.lzdxmap.activity.MainActivity;
import com.dorsaria.lzdxmap.activity.PullToRefreshView;
import com.dorsaria.lzdxmap.activity.SearchActivity;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.map.Graphic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SearchTest {
	private SearchActivity search;
	private ListView list;
	private PullToRefreshView pull;

	@Before
	public void openSearch() throws Exception {
		CampusServer.start(1, "1.0");
		search = Robolectric.setupActivity(SearchActivity.class);
		list = (ListView) search.findViewById(R.id.list);
		pull = (PullToRefreshView) search.findViewById(R.id.main_pull_refresh_view);
		// The first page holds 20 units.
		waitForUnits(20);
	}

	private void waitForUnits(int count) {
		// The adapter, the list and at least one laid-out row must all agree before rows are read
		// or dragged.
		AppTestRunner.waitFor(() -> list.getAdapter().getCount() == count && list.getCount() == count && list.getChildCount() > 0);
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** 先把列表滚到拉动方向的尽头，再让手指在控件上从fromY移到toY后松开 */
	private void drag(int fromY, int toY) {
		// A finger moving up (toY < fromY) pulls the footer, so the list first scrolls down (+1)
		// to its bottom. A finger moving down scrolls it to the top.
		int direction = toY < fromY ? 1 : -1;
		AppTestRunner.waitFor(() -> {
			// Scrolls in 100 px steps inside waitFor, so the list can lay out between steps, until
			// it can scroll no further that way.
			list.scrollListBy(100 * direction);
			return !list.canScrollList(direction);
		});
		long t = SystemClock.uptimeMillis();
		// All events share one time stamp; only their Y values drive PullToRefreshView.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Five equal steps, e.g. 300 to 100 gives 260, 220, 180, 140, 100: each move is 40 px.
		for (int i = 1; i <= 5; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 5, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void searchPagesAndReloads() {
		assertEquals("单位搜索", text(search.getWindow().getDecorView(), R.id.title_txt));
		View first = list.getChildAt(0);
		assertEquals("教学单位", text(first, R.id.item_index));
		assertEquals("数学与统计学院", text(first, R.id.item_title));
		assertEquals("本部第一教学楼", text(first, R.id.item_desc));

		((TextView) search.findViewById(R.id.deal_search_txt)).setText("学院");
		search.findViewById(R.id.deal_search_go_btn).performClick();
		// Moves the list's top by one pixel so that it lays out its rows again for the new
		// results.
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom());
		waitForUnits(20);
		// A footer pull appends the next page: 20 plus the 2 remaining matches make 22.
		drag(300, 100);
		waitForUnits(22);
		assertEquals("草地农业科技学院", ((java.util.Map<?, ?>) list.getItemAtPosition(20)).get("itemName"));
		// A header pull reloads from the first page and shows the last-updated text.
		drag(100, 300);
		waitForUnits(20);
		assertEquals(View.VISIBLE, search.findViewById(R.id.pull_to_refresh_updated_at).getVisibility());
		CampusServer.stop();
		search.findViewById(R.id.deal_search_go_btn).performClick();
		// With the server stopped, a new search still closes its progress dialog.
		AppTestRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		search.findViewById(R.id.left_btn).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void onlyALongPullRefreshesOnce() {
		int[] refreshes = {0};
		pull.setOnHeaderRefreshListener(view -> refreshes[0]++);
		pull.setOnFooterRefreshListener(view -> refreshes[0]++);
		// 30 px is too short to expose the header, so it keeps the pull label and no listener
		// runs.
		drag(100, 130);
		assertEquals("下拉刷新", text(pull, R.id.pull_to_refresh_text));
		// With the footer locked, an upward pull does nothing.
		pull.setFootLock(true);
		drag(300, 100);
		assertEquals(0, refreshes[0]);
		drag(100, 300);
		// A 200 px downward pull starts the header refresh, which counts 1.
		assertEquals("正在刷新...", text(pull, R.id.pull_to_refresh_text));
		pull.setFootLock(false);
		// While the header is still refreshing, isRefreshViewScroll refuses every pull, so the
		// unlocked footer pull adds nothing and the count stays 1.
		drag(300, 100);
		assertEquals(1, refreshes[0]);
		// Completing the header refresh lets the next footer pull through, making 2.
		pull.onHeaderRefreshComplete("刚刚");
		assertEquals("刚刚", text(pull, R.id.pull_to_refresh_updated_at));
		drag(300, 100);
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void pickedUnitIsMarkedOnItsCampus() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		MapView map = (MapView) main.findViewById(R.id.map);
		GraphicsLayer mainCampus = (GraphicsLayer) map.getLayers().get(1);
		AppTestRunner.waitFor(() -> mainCampus.getGraphics().size() == 4);
		// Each row gives: list position, expected tile package, marker count, the searched
		// marker's X, the map centre's Y, and the toast text.
		String[][] picks = {{"0", "lzdx.tpk", "5", "10500", "-7100", "本部第一教学楼"}, {"15", "lzdx2.tpk", "3", "10780", "-10250", "榆中校区生物楼"}};
		for (String[] pick : picks) {
			main.findViewById(R.id.dl_title_find).performClick();
			// The find button starts SearchActivity for a result; that same intent builds the
			// search screen.
			Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
			search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
			list = (ListView) search.findViewById(R.id.list);
			waitForUnits(20);
			shadowOf(list).performItemClick(Integer.parseInt(pick[0]));
			// The result is passed back to MainActivity by hand, as the system would.
			shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

			assertEquals("file:///mnt/sdcard/ldmapdata/" + pick[1], ((ArcGISLocalTiledLayer) map.getLayers().get(0)).getPath());
			GraphicsLayer marks = (GraphicsLayer) map.getLayers().get(1);
			assertEquals(Integer.parseInt(pick[2]), marks.getGraphics().size());
			// The searched unit's marker is the last graphic in the layer, shown with the searched
			// drawable.
			Graphic searched = marks.getGraphics().values().stream().reduce((a, b) -> b).get();
			assertEquals(R.drawable.searched, shadowOf(searched.getSymbol().getDrawable()).getCreatedFromResId());
			assertEquals(Double.parseDouble(pick[3]), searched.getGeometry().getX(), 0);
			assertEquals(Double.parseDouble(pick[4]), map.getCenter().getY(), 0);
			assertEquals(pick[5], ShadowToast.getTextOfLatestToast());
		}
		// The first marker layer still holds 4 graphics, so marking a unit does not add to it.
		assertEquals(4, mainCampus.getGraphics().size());
	}
}
