package com.valbevan.vssmobile.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

// An ExpandableListView whose row 0 is a header: pulling the list down from its top refreshes it
public class PullToRefreshExpandableListView extends ExpandableListView {

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	private PullToRefreshListView.Header m_header;
	private OnRefreshListener m_onRefreshListener;

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_header = new PullToRefreshListView.Header(context);
		addHeaderView(m_header.view, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		m_onRefreshListener = onRefreshListener;
	}

	// shows the refreshing header and asks the listener to refresh
	public void pullToRefreshManually() {
		m_header.setRefreshing();
		if (m_onRefreshListener != null) {
			m_onRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		m_header.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_header.isPulled(event, getFirstVisiblePosition() == 0)) {
			pullToRefreshManually();
		}
		return super.onTouchEvent(event);
	}
}
