/*
 * A single-line TextView that scrolls its text as an endless marquee without taking real input
 * focus. Every constructor runs init() to set the marquee options, and isFocused() reports the
 * flag from setTicker, because TextView runs its marquee only while the view reports focus or
 * selection.
 */
package com.mellenia.backup.customcontrol;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 此类仅仅为了实现文本的滚动移动，效果为跑马灯，以免启用Activity的焦点。
 */
public class TextViewTicker extends TextView {
	/**
	 * Defaults to true, so a new ticker scrolls until setTicker(false) is called.
	 */
	private boolean mbTicker = true;

	public TextViewTicker(Context context) {
		super(context);
		init();
	}

	public TextViewTicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewTicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public boolean isFocused() {
		return mbTicker;
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setFocusableInTouchMode(true);
	}

	/**
	 * 设置当前文本框是否处于聚焦状态，如果为TURE，那么文本框的滚动移动动画会被执行，否则不执行。
	 * 
	 * @param bTicker
	 *            当前文本框是否处于聚焦状态
	 */
	public void setTicker(boolean bTicker) {
		mbTicker = bTicker;
	}
}
