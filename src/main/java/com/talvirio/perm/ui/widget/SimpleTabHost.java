/*
 * A TabHost that adds slide animations to tab changes and switches tabs on a horizontal swipe.
 * dispatchTouchEvent records the x position on ACTION_DOWN. On ACTION_UP it moves one tab forward
 * or back, wrapping around, when the finger travelled more than MIN_DELTA pixels. Both
 * setCurrentTab methods animate the old view out and the new one in around the base class switch.
 */
package com.talvirio.perm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.talvirio.perm.R;

public class SimpleTabHost extends TabHost{

	private Animation mAnimLeftIn;
	private Animation mAnimLeftOut;
	private Animation mAnimRightIn;
	private Animation mAnimRightOut;
	
	private static final int MIN_DELTA = 100;
	
	private float mLastMotionX;
	public SimpleTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mAnimLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		mAnimLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		mAnimRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		mAnimRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
        final float x = ev.getX();
        
        switch(action){
        case MotionEvent.ACTION_DOWN:
        	mLastMotionX = x;
        	break;
        case MotionEvent.ACTION_UP:
        	// The value is positive when the finger moved left. For example, down at 400 and up at
        	// 250 gives 150, which is above 100, so the next tab is shown.
        	int deltaX = (int)(mLastMotionX - x);
        	if(Math.abs(deltaX) > MIN_DELTA){
					setCurrentTab(deltaX > 0);
        	}
        	break;
        }
	
		// The event still reaches the children, and true is returned whatever they do.
		super.dispatchTouchEvent(ev);
		return true;
	}
	
	@Override
	public void setCurrentTab(int index){
		
		// A negative mCurrentTab means no tab is shown yet, so there is no view to animate out.
		if(mCurrentTab < 0){
			super.setCurrentTab(index);
		}else if(index > mCurrentTab){
			
			getCurrentView().startAnimation(mAnimLeftOut);

			super.setCurrentTab(index);
			
			getCurrentView().startAnimation(mAnimLeftIn);
		}else{
			
			getCurrentView().startAnimation(mAnimRightOut);

			super.setCurrentTab(index);
			
			getCurrentView().startAnimation(mAnimRightIn);
		}
		
	}
	
	/**
	 * true moves to the next tab and false to the previous one. Both directions wrap: with 3 tabs,
	 * going forward from index 2 gives 0 and going back from 0 gives 2.
	 */
	public void setCurrentTab(boolean isToLeft){
		int currentIndex = getCurrentTab();
		int index;
		int count = getTabWidget().getTabCount();
		
		if(isToLeft){
			if(currentIndex == count - 1){
				index = 0;
			}else{
				index = currentIndex + 1;
			}
			
			getCurrentView().startAnimation(mAnimLeftOut);
		}else{
			if(currentIndex == 0){
				index = count - 1;
			}else{
				index = currentIndex - 1;
			}
			
			getCurrentView().startAnimation(mAnimRightOut);
		}

		// Calls the base method directly so the overridden int version does not animate a second
		// time.
		super.setCurrentTab(index);
		
		if(isToLeft){
			getCurrentView().startAnimation(mAnimLeftIn);
		}else{
			getCurrentView().startAnimation(mAnimRightIn);
		}
	}
	
}
