/*
 * Builds a title bar in code as a RelativeLayout. It holds a back image at the left with an
 * optional label beside it, a centred title that fills the bar, and a text button at the right.
 * initAttributes reads texts and drawables from XML, and it must run before initContent because
 * initContent reads the fields it fills. The one-argument constructor skips initAttributes, so
 * both drawables fall back to the common defaults. Callers reach the child views through the
 * getters to attach listeners, and the setters change texts and drawables after construction.
 */
package com.valbevan.vssmobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbevan.vssviewer.R;

public class MyUINavigationBar extends RelativeLayout{
	
	/**
	 * The left control is an ImageView that is shown in every case. A tap on its optional label is
	 * forwarded to it with performClick.
	 */
	private ImageView m_ivLeft;
	private Button m_btnRight;
	private TextView m_tvTitle;
	
	/**
	 * Each text stays null when its attribute is absent, and initContent checks each one for null
	 * before using it.
	 */
	private String m_strBtnLeft;
	private String m_strBtnRight;
	private String m_strTitle;
	
	/**
	 * A resource id of 0 means unset, and initContent then uses the common back drawable or the
	 * common right-button drawable.
	 */
	private int m_leftDrawable;
	private int m_rightDrawable;
	
	/**
	 * These sizes go to TextView.setTextSize(float), so they are in scaled pixels.
	 */
	private static final float BTNTEXTSIZE = 18.0f;
	private static final float TVTITLESIZE = 22.0f;

	public MyUINavigationBar(Context context) {
		super(context);
		this.initContent();
	}
	
	public MyUINavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initAttributes(attrs);
		this.initContent();
	}
	
	private void initAttributes(AttributeSet attributeSet){
		if (attributeSet != null){
			Context context = getContext();
			// Indexes in the returned TypedArray follow the order of this attribute array: the
			// texts are 0 to 2 and the drawables are 3 and 4.
			TypedArray typedArray = context.obtainStyledAttributes(attributeSet, new int[]{
					R.attr.btn_leftText,
					R.attr.btn_rightText,	
					R.attr.tv_title,
					R.attr.left_drawable,
					R.attr.right_drawable
			});
			CharSequence strLBtn = typedArray.getText(0);
			CharSequence strRBtn = typedArray.getText(1);
			CharSequence strTitle = typedArray.getText(2);
			m_leftDrawable = typedArray.getResourceId(3, 0);
			m_rightDrawable = typedArray.getResourceId(4, 0);
			// The TypedArray must be recycled once it has been read. The CharSequence values were
			// fetched before this, so the fields can still be set afterwards.
			typedArray.recycle();
			
			if (strLBtn != null){
				m_strBtnLeft = strLBtn.toString();
			}
			if (strRBtn != null){
				m_strBtnRight = strRBtn.toString();
			}
			if (strTitle != null){
				m_strTitle = strTitle.toString();
			}
		}
	}

	private void initContent() {
		setBackgroundResource(R.drawable.common_navi_bg);
		Context context = getContext();
		m_ivLeft = new ImageView(context);
		// Tags 1 and 2 tell the left and right controls apart for code that reads the tag.
		m_ivLeft.setTag(1);
		m_ivLeft.setVisibility(View.VISIBLE);
		if (m_leftDrawable != 0){
			m_ivLeft.setImageResource(m_leftDrawable);
		}
		else{
			m_ivLeft.setImageResource(R.drawable.common_navi_btnback);
		}
		// Values passed to setMargins are raw pixels, not density-scaled.
		LayoutParams lpLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLeft.setMargins(10, 10, 10, 0);
		lpLeft.addRule(RelativeLayout.CENTER_IN_PARENT);
		lpLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		m_ivLeft.setLayoutParams(lpLeft);
		
		m_ivLeft.setVisibility(View.VISIBLE);
		addView(m_ivLeft);
		// the left button's word, beside its image; a tap on it is a tap on the button
		if (m_strBtnLeft != null){
			TextView tvLeft = new TextView(context);
			LayoutParams lpLeftText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// This margin puts the label just past the image. The image's 10 px left margin plus
			// its 10 px right margin gives 20, and the drawable's width is added, so a 48 px
			// drawable yields a 68 px margin.
			lpLeftText.setMargins(20 + m_ivLeft.getDrawable().getIntrinsicWidth(), 10, 10, 0);
			lpLeftText.addRule(RelativeLayout.CENTER_IN_PARENT);
			lpLeftText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			tvLeft.setLayoutParams(lpLeftText);
			tvLeft.setText(m_strBtnLeft);
			tvLeft.setTextColor(Color.WHITE);
			tvLeft.setTextSize(BTNTEXTSIZE);
			tvLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					m_ivLeft.performClick();
				}
			});
			addView(tvLeft);
		}
		
		// The title fills the whole bar and centres its text with gravity, so it stays centred
		// however wide the side controls are.
		m_tvTitle = new TextView(context);
		LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp2.addRule(CENTER_IN_PARENT);
		m_tvTitle.setLayoutParams(lp2);
		m_tvTitle.setTextColor(Color.WHITE);
		m_tvTitle.setTextSize(TVTITLESIZE);
		if (m_strTitle != null){
			m_tvTitle.setText(m_strTitle);
		}
		m_tvTitle.setGravity(Gravity.CENTER);
		
		m_ivLeft.setVisibility(VISIBLE);
		
		// Index 0 makes the full-size title the first child, so it is drawn first and the side
		// controls are drawn on top of it.
		this.addView(m_tvTitle, 0);
		
		// The right button starts INVISIBLE. It becomes visible only once it has a text, either
		// here or later in setStrBtnRight.
		m_btnRight = new Button(context);
		m_btnRight.setTag(2);
		m_btnRight.setVisibility(View.INVISIBLE);
		m_btnRight.setBackgroundResource(R.drawable.common_navi_btnright);
		m_btnRight.setTextColor(Color.WHITE);
		if (m_rightDrawable != 0){
			m_btnRight.setBackgroundResource(m_rightDrawable);
		}
		else{
			m_btnRight.setBackgroundResource(R.drawable.common_navi_btnright);
		}
		// Without a text the button gets 0x0 layout params. setStrBtnRight tests that zero width
		// to know it must give the button real params.
		if (m_strBtnRight != null){
			LayoutParams lpRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpRight.setMargins(0, 0, 10, 0);
			lpRight.addRule(CENTER_IN_PARENT, TRUE);
			lpRight.addRule(ALIGN_PARENT_RIGHT, TRUE);
			m_btnRight.setLayoutParams(lpRight);
			m_btnRight.setText(m_strBtnRight);
			m_btnRight.setTextSize(BTNTEXTSIZE);
			m_btnRight.setVisibility(View.VISIBLE);
		}
		else{
			// no text: collapse the right button to zero size
			m_btnRight.setLayoutParams(new LayoutParams(0, 0));
		}
		
		this.addView(m_btnRight);
	}

	/**
	 * The getters return the live child views, so changes made through them act on the bar
	 * directly.
	 */
	public ImageView getBtn_left() {
		return m_ivLeft;
	}

	public Button getBtn_right() {
		return m_btnRight;
	}

	public TextView getTv_title() {
		return m_tvTitle;
	}

	public String getStrBtnLeft() {
		return m_strBtnLeft;
	}
	
	public String getStrBtnRight() {
		return m_strBtnRight;
	}

	/**
	 * The text is set first. If the width is still 0 from construction, the button also gets
	 * wrap-content params on the right edge, the button text size and visibility. A button built
	 * with text keeps its params and visibility.
	 */
	public void setStrBtnRight(String strBtnRight) {
		this.m_strBtnRight = strBtnRight;
		this.m_btnRight.setText(strBtnRight);
		if (this.m_btnRight.getLayoutParams().width == 0) {
			// created without a text: the button gets the room and look of one made with it
			LayoutParams lpRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpRight.setMargins(0, 0, 10, 0);
			lpRight.addRule(CENTER_IN_PARENT, TRUE);
			lpRight.addRule(ALIGN_PARENT_RIGHT, TRUE);
			this.m_btnRight.setLayoutParams(lpRight);
			this.m_btnRight.setTextSize(BTNTEXTSIZE);
			this.m_btnRight.setVisibility(View.VISIBLE);
		}
	}

	public String getStrTitle() {
		return m_strTitle;
	}

	public void setStrTitle(String strTitle) {
		this.m_strTitle = strTitle;
		this.m_tvTitle.setText(strTitle);
	}

	public int getLeft_drawable() {
		return m_leftDrawable;
	}

	/**
	 * Only the image is swapped here. The label's left margin keeps the value computed from the
	 * drawable in initContent.
	 */
	public void setLeft_drawable(int left_drawable) {
		this.m_leftDrawable = left_drawable;
		this.m_ivLeft.setImageResource(left_drawable);
	}

	public int getRight_drawable() {
		return m_rightDrawable;
	}

	/**
	 * The right drawable is the button's background, not an image inside it.
	 */
	public void setRight_drawable(int right_drawable) {
		this.m_rightDrawable = right_drawable;
		this.m_btnRight.setBackgroundResource(right_drawable);
	}
	
	
}
