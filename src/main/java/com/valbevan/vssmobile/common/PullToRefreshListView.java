package com.valbevan.vssmobile.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbevan.vssviewer.R;

// A ListView whose row 0 is a header: pulling the list down from its top refreshes it
public class PullToRefreshListView extends ListView {

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	private Header m_header;
	private OnRefreshListener m_onRefreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_header = new Header(context);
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

	// shows the refreshing header only: the caller runs its own query
	public void refreshWithTime() {
		m_header.setRefreshing();
	}

	public void onRefreshComplete() {
		m_header.reset();
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		m_header.setLastUpdated(lastUpdated);
		m_header.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_header.isPulled(event, getFirstVisiblePosition() == 0)) {
			pullToRefreshManually();
		}
		return super.onTouchEvent(event);
	}

	// The header row of both pull-to-refresh lists
	static class Header {
		private static final float PULL_DISTANCE = 120.0f;

		final View view;
		private final TextView m_text;
		private final TextView m_lastUpdated;
		private boolean m_isRefreshing = false;
		private float m_startY = -1;

		Header(Context context) {
			view = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
			m_text = (TextView) view.findViewById(R.id.pull_to_refresh_text);
			m_lastUpdated = (TextView) view.findViewById(R.id.pull_to_refresh_updated_at);
		}

		void setRefreshing() {
			m_isRefreshing = true;
			m_text.setText(R.string.p2refresh_head_refreshing);
		}

		void reset() {
			m_isRefreshing = false;
			m_text.setText(R.string.p2refresh_head_pull);
		}

		void setLastUpdated(CharSequence lastUpdated) {
			m_lastUpdated.setText(lastUpdated);
		}

		// true when a pull down that started at the top of the list is released far enough
		boolean isPulled(MotionEvent event, boolean atTop) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_startY = atTop ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_UP:
				boolean pulled = m_startY >= 0 && !m_isRefreshing && event.getY() - m_startY > PULL_DISTANCE;
				m_startY = -1;
				return pulled;
			}
			return false;
		}
	}
}
