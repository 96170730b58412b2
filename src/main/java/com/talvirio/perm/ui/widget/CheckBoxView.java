/*
 * Draws a two-state check box as a single ImageView child and picks one of two drawables by the
 * checked flag. The style comes from the first styled attribute, or defaults to the tick style,
 * and sets which pair of drawables is used. Every state change goes through updateView. It swaps
 * the image and then calls the listener unless mNoBroadcast is set, which setDefaultChecked does.
 */
package com.talvirio.perm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvirio.perm.R;

public class CheckBoxView extends RelativeLayout {
	private ImageView mImageView;

	public final static int CHECKBOX_RADIO_STYLE = 1;
	public final static int CHECKBOX_SLEEK_STYLE = 2;
	public final static int CHECKBOX_TICK_STYLE = 3;
	public final static int CHECKBOX_SLEEK_STYLE_CLOSE = 4;

	private int mCheckedResId;
	private int mUncheckedResId;

	private boolean mChecked;

	private boolean mNoBroadcast = false;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View view, boolean isChecked);
	}
	private OnCheckedChangeListener mOnCheckedChangeListener;

	public CheckBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public CheckBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		mImageView = new ImageView(context);
		addView(mImageView);

		//get style info
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CheckBoxView, 0, 0);
		// A missing attribute reads as -1, which selects the tick style.
		int style = mTypedArray.getInteger(0, -1);
		mTypedArray.recycle();
		if (style == -1) {
			style = CHECKBOX_TICK_STYLE;
		}
		setStyle(style);
		
		// Sets the initial unchecked image without calling any listener; none is registered yet
		// anyway.
		setDefaultChecked(false);
	}

	public void setStyle(int style) {
		
		// Only stores the drawable ids, and the image changes on the next setChecked or
		// setDefaultChecked. Radio style keeps whatever ids were set before, and an unknown value
		// throws.
		switch (style) {
		case CHECKBOX_RADIO_STYLE:
			break;
		case CHECKBOX_SLEEK_STYLE:
			// Sleek style shows the forbid image when checked, and the close variant swaps the two
			// images.
			mCheckedResId = R.drawable.checkbox_forbid;
			mUncheckedResId = R.drawable.checkbox_allow;
			break;
		case CHECKBOX_SLEEK_STYLE_CLOSE:
			mCheckedResId = R.drawable.checkbox_allow;
			mUncheckedResId = R.drawable.checkbox_forbid;
			break;
		case CHECKBOX_TICK_STYLE:
			mCheckedResId = R.drawable.checkbox_tick_checked;
			mUncheckedResId = R.drawable.checkbox_tick_unchecked;
			break;
		default:
			throw new IllegalArgumentException("Unknown style");
		}
	}

	public void setChecked(boolean check) {
		// The listener is called even when the value has not changed.
		mChecked = check;

		updateView();
	}
	
	/**
	 * 只设置状态,但不触发监听动作
	 * @param check
	 */
	public void setDefaultChecked(boolean check){
		mChecked = check;
		
		// The flag is cleared again right afterwards, so only this one update is silent.
		mNoBroadcast = true;
		updateView();
		mNoBroadcast = false;
	}

	public boolean isChecked() {
		return mChecked;
	}

	private void updateView() {

		if (mChecked) {
			mImageView.setImageResource(mCheckedResId);
		} else {
			mImageView.setImageResource(mUncheckedResId);
		}
		
		if(!mNoBroadcast && mOnCheckedChangeListener != null){
			mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

}
