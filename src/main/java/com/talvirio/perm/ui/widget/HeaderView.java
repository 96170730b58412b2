/*
 * Builds a title bar from layout_header with a left button, a title and a right button. Three
 * styled attributes configure it: the title text, the left option and the right option. Each
 * option decides its button's icon and visibility and is stored in mLOption or mROption, which
 * onClick passes to the single OnHeaderClickListener. Setters let callers change the title, the
 * left option, the right image and the visibility of either button after inflation.
 */
package com.talvirio.perm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.perm.R;

public class HeaderView extends LinearLayout implements View.OnClickListener{
	private TextView mHeaderTitle;
	/**
	 * The button images receive the clicks, while their parent layouts are what get shown or
	 * hidden.
	 */
	ImageView lbtnImg;
	RelativeLayout lbtnView;
	ImageView rbtnImg;
	RelativeLayout rbtnView;
	/**
	 * Both start as HEADER_NONE and change only when setLeftView or setRightView records an
	 * option. A click passes the stored value.
	 */
	private Integer mLOption = HEADER_NONE;
	private Integer mROption = HEADER_NONE;
	private OnHeaderClickListener mHeaderClickListener;

	public final static int HEADER_NONE = 0;
	public final static int HEADER_BACK = 1;
	public final static int HEADER_HOME = 2;
	public final static int HEADER_SETTING = 3;
	public final static int HEADER_ADD = 4;
	public final static int HEADER_TEXT = 5;
	
	public interface OnHeaderClickListener {
		void OnHeaderClick(View v,int option);
	}
	
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context,attrs);
	}

	void initView(Context context, AttributeSet attrs){
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.HeaderView, 0, 0);
		String text = mTypedArray.getString(0);
		// A missing attribute reads as HEADER_NONE, which hides that button.
		Integer leftOption = mTypedArray.getInteger(1, HEADER_NONE);
		Integer rightOption = mTypedArray.getInteger(2, HEADER_NONE);
		mTypedArray.recycle();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so the children below can be found with findViewById.
		inflater.inflate(R.layout.layout_header, this);
	
		// The left views must be looked up before setLeftView runs, because it uses them.
		lbtnView = (RelativeLayout) findViewById(R.id.header_lbtn);
		lbtnImg = (ImageView) findViewById(R.id.slidingbutton);
		// Clicks are taken on the images, not on their containers.
		lbtnImg.setOnClickListener(this);
		setLeftView(leftOption);
	
		mHeaderTitle = (TextView) findViewById(R.id.header_text);
		mHeaderTitle.setText(text);
		
		rbtnView = (RelativeLayout) findViewById(R.id.header_rbtn);
		rbtnImg = (ImageView) findViewById(R.id.header_rbtn_img);
		rbtnImg.setOnClickListener(this);
		setRightView(rightOption);
	}
	
	/**
	 * NONE hides the button but keeps its space. BACK and HOME show the button with their icon.
	 * Unlisted values change nothing. mLOption is assigned only for BACK and HOME; until then a
	 * click passes HEADER_NONE.
	 */
	private void setLeftView(int option){
		switch (option) {
		case HEADER_NONE:
			lbtnView.setVisibility(View.INVISIBLE);
			break;
		case HEADER_BACK:
			lbtnImg.setImageResource(R.drawable.header_icon_back);
			lbtnView.setVisibility(View.VISIBLE);
			mLOption = HEADER_BACK;
			break;
		case HEADER_HOME:
			lbtnImg.setImageResource(R.drawable.header_icon_home);
			lbtnView.setVisibility(View.VISIBLE);
			mLOption = HEADER_HOME;
			break;
		}
	}
	
	private void setRightView(int option){
		// HEADER_NONE hides the right button but keeps its space. Value 1 sets the settings icon
		// and records HEADER_SETTING without changing visibility. Every other value leaves the
		// button as it is.
		switch (option) {
		case HEADER_NONE:
			rbtnView.setVisibility(View.INVISIBLE);
			break;
		case 1:
			rbtnImg.setImageResource(R.drawable.header_icon_setting);
			mROption = HEADER_SETTING;
			break;
		default:
			break;
		}
	}
	
	public void setText(String title){
		mHeaderTitle.setText(title);
	}
	
	/**
	 * Follows the same rules as setLeftView, so an option other than NONE, BACK or HOME changes
	 * nothing.
	 */
	public void setLeftType(int type){
		setLeftView(type);
	}
	
	/**
	 * Only visibility changes; the stored option and the icon stay as they are.
	 */
	public void setRightShown(boolean isShow){
		if(isShow){
			rbtnView.setVisibility(View.VISIBLE);
		}else{
			rbtnView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setRightImg(int resId){
		rbtnImg.setImageResource(resId);
	}
	
	/**
	 * Shows or hides the left button without changing its icon or its stored option.
	 */
	public void setLeftAction(boolean isBack){
		if(isBack){
			lbtnView.setVisibility(View.VISIBLE);
		}else{
			lbtnView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id. The listener receives this HeaderView rather than the clicked
		// image, plus the stored option for that side.
		switch(v.getId()){
			case R.id.slidingbutton:
				if(mHeaderClickListener!=null){
					mHeaderClickListener.OnHeaderClick(HeaderView.this, mLOption);
				}
				break;
			case R.id.header_rbtn_img:
				if(mHeaderClickListener!=null){
					mHeaderClickListener.OnHeaderClick(HeaderView.this, mROption);
				}
				break;
			default:
				break;
		}
	}
	
	public void setOnHeaderClickListener(OnHeaderClickListener l){
		mHeaderClickListener = l;
	}
	
	/**
	 * Has the same effect as setText.
	 */
	public void setHeaderTitle(String title){
		mHeaderTitle.setText(title);
	}
}
