/*
 * Wraps an AdapterView child in a vertical LinearLayout, with an inflated header above it and a
 * footer below it. Each of the two is hidden by a negative margin equal to its measured height.
 * onInterceptTouchEvent records the touch-down point and takes over a move only when
 * isRefreshViewScroll finds the list at its top (finger moving down) or at its bottom (finger
 * moving up, footer unlocked). onTouchEvent then grows that view's margin by each move's distance
 * through prepareToRefresh. On release, a fully exposed view switches to refreshing and calls its
 * listener; otherwise it snaps back. The caller must then call onHeaderRefreshComplete or
 * onFooterRefreshComplete, because no new pull starts while either end is refreshing.
 */
package com.dorsaria.lzdxmap.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsaria.lzdxmap.R;

/**
 * 下拉刷新、上拉加载的容器：列表上方是refresh_header，下方是refresh_footer，拉动之前都藏在视图外。
 * 在列表顶部下拉超过头部高度后松开，回调onHeaderRefresh；在列表底部上拉超过底部高度后松开，回调onFooterRefresh（底部锁定时不能上拉）。
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Values for mHeaderState and mFooterState. The PULL_ constants below reuse the numbers 0 to 2
	 * but belong to mPullState, so values from the two sets must not be compared.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN_STATE = 1;
	private static final int PULL_UP_STATE = 2;

	private View mHeaderView;
	private View mFooterView;
	private AdapterView<?> mAdapterView;
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	/**
	 * Y of the last handled event. onTouchEvent moves it forward on every handled move, so each
	 * step adds only the distance since the previous event.
	 */
	private int mLastMotionY;
	/**
	 * Which end the current gesture drives. isRefreshViewScroll sets it; it is cleared on
	 * touch-down and after release.
	 */
	private int mPullState = PULL_NONE;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	/**
	 * While true, upward pulls at the bottom are ignored, so no footer refresh can start.
	 */
	private boolean mFootLock;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The loop continues after a match, so if there are several AdapterView children the last
		// one is used.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		// Measured before being added so that the hiding margin matches its natural height. For
		// example, a 60 px header gets topMargin -60 and sits just above the visible area.
		mHeaderViewHeight = measureHeight(mHeaderView);
		// Index 0 puts the header before the list; the footer added below goes after it.
		addView(mHeaderView, 0);
		setMargin(mHeaderView, -mHeaderViewHeight);
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterViewHeight = measureHeight(mFooterView);
		addView(mFooterView);
		setMargin(mFooterView, -mFooterViewHeight);
	}

	private int measureHeight(View view) {
		// UNSPECIFIED in both directions lets the view report its full content height with no
		// parent limit.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	/** 头部用上边距、底部用下边距藏在视图外，拉出的距离就是边距的增加量 */
	private void setMargin(View view, int margin) {
		LayoutParams params = (LayoutParams) view.getLayoutParams();
		// Identity with mHeaderView picks the edge. Any other view, in practice the footer, has
		// its bottom margin set.
		if (view == mHeaderView) {
			params.topMargin = margin;
		} else {
			params.bottomMargin = margin;
		}
		// Setting the params again requests a layout, so the new margin shows on screen.
		view.setLayoutParams(params);
	}

	private int getMargin(View view) {
		LayoutParams params = (LayoutParams) view.getLayoutParams();
		return view == mHeaderView ? params.topMargin : params.bottomMargin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every gesture starts from its down point with no direction chosen.
			mLastMotionY = y;
			mPullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts only when the move from the last point qualifies. isRefreshViewScroll
			// also stores the direction in mPullState for onTouchEvent.
			return isRefreshViewScroll(y - mLastMotionY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A move that reaches here without an earlier interception still has to qualify. If it
			// does not, nothing moves and mLastMotionY keeps the earlier point.
			if (mPullState == PULL_NONE && !isRefreshViewScroll(y - mLastMotionY)) {
				break;
			}
			if (mPullState == PULL_DOWN_STATE) {
				// For the header, downward finger motion (growing y) is positive. The footer
				// branch flips the sign so that upward motion grows its margin.
				mHeaderState = prepareToRefresh(mHeaderView, mHeaderViewHeight, y - mLastMotionY,
						R.string.pull_to_refresh_release_label, R.string.pull_to_refresh_pull_label);
			} else {
				mFooterState = prepareToRefresh(mFooterView, mFooterViewHeight, mLastMotionY - y,
						R.string.pull_to_refresh_footer_release_label, R.string.pull_to_refresh_footer_pull_label);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a view that was fully exposed at release starts refreshing. It is pinned at
			// margin 0 and its listener, if any, is called once.
			if (mPullState == PULL_DOWN_STATE && mHeaderState == RELEASE_TO_REFRESH) {
				mHeaderState = REFRESHING;
				setRefreshing(mHeaderView, true, R.string.pull_to_refresh_refreshing_label);
				if (mOnHeaderRefreshListener != null) {
					mOnHeaderRefreshListener.onHeaderRefresh(this);
				}
			} else if (mPullState == PULL_UP_STATE && mFooterState == RELEASE_TO_REFRESH) {
				mFooterState = REFRESHING;
				setRefreshing(mFooterView, true, R.string.pull_to_refresh_footer_refreshing_label);
				if (mOnFooterRefreshListener != null) {
					mOnFooterRefreshListener.onFooterRefresh(this);
				}
			} else if (mPullState == PULL_DOWN_STATE) {
				// Released before full exposure: hide it again without calling the listener.
				setMargin(mHeaderView, -mHeaderViewHeight);
			} else if (mPullState == PULL_UP_STATE) {
				setMargin(mFooterView, -mFooterViewHeight);
			}
			mPullState = PULL_NONE;
			break;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/** 列表在顶部向下拉，或在底部且未锁定时向上拉，才由本控件处理 */
	private boolean isRefreshViewScroll(int deltaY) {
		// No new pull starts while either end is refreshing, and none starts without a list.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING || mAdapterView == null) {
			return false;
		}
		if (deltaY > 0) {
			View first = mAdapterView.getChildAt(0);
			// An empty list (no first child) counts as being at the top. Otherwise the first item
			// must be position 0 with its top not scrolled above the list's edge.
			if (first == null || mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= 0) {
				mPullState = PULL_DOWN_STATE;
				return true;
			}
		} else if (deltaY < 0 && !mFootLock) {
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// Same test at the bottom: no children, or the last item is visible with its bottom
			// inside the list's height.
			if (last == null || mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& last.getBottom() <= mAdapterView.getHeight()) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	/** 拉动distance，拉出的部分超过其高度时提示松开 */
	private int prepareToRefresh(View view, int height, int distance, int releaseLabel, int pullLabel) {
		// The margin is clamped below at -height, so pushing back never hides the view further
		// than its rest position. Example with height 60: from -60, a +40 move gives -20 (pull
		// label); another +30 gives 10, which shows the release label. A -100 move from -20 clamps
		// to -60. There is no upper bound.
		int margin = Math.max(getMargin(view) + distance, -height);
		setMargin(view, margin);
		TextView text = (TextView) view.findViewById(view == mHeaderView ? R.id.pull_to_refresh_text : R.id.pull_to_load_text);
		text.setText(margin >= 0 ? releaseLabel : pullLabel);
		// The returned state is what the release branch in onTouchEvent checks.
		return margin >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
	}

	/** 刷新时显示进度，不刷新时藏起 */
	private void setRefreshing(View view, boolean refreshing, int label) {
		boolean header = view == mHeaderView;
		// Margin 0 shows the whole view while refreshing. When not refreshing, it goes back to its
		// negative rest margin.
		setMargin(view, refreshing ? 0 : -(header ? mHeaderViewHeight : mFooterViewHeight));
		// The arrow image and the progress bar swap visibility, so exactly one of them shows.
		view.findViewById(header ? R.id.pull_to_refresh_image : R.id.pull_to_load_image).setVisibility(refreshing ? View.GONE : View.VISIBLE);
		view.findViewById(header ? R.id.pull_to_refresh_progress : R.id.pull_to_load_progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(header ? R.id.pull_to_refresh_text : R.id.pull_to_load_text)).setText(label);
	}

	/** 头部刷新完成，lastUpdated显示为最后更新时间 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		TextView updatedAt = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		updatedAt.setText(lastUpdated);
		updatedAt.setVisibility(View.VISIBLE);
		setRefreshing(mHeaderView, false, R.string.pull_to_refresh_pull_label);
		// Resetting the state lets isRefreshViewScroll accept new pulls at either end.
		mHeaderState = PULL_TO_REFRESH;
	}

	public void onFooterRefreshComplete() {
		setRefreshing(mFooterView, false, R.string.pull_to_refresh_footer_pull_label);
		// Clears the footer's refreshing state so that pulls are accepted again.
		mFooterState = PULL_TO_REFRESH;
	}

	/** 锁定后不能上拉加载 */
	public void setFootLock(boolean lock) {
		mFootLock = lock;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(PullToRefreshView view);
	}
}
