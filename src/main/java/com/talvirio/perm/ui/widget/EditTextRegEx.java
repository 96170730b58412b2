package com.talvirio.perm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talvirio.perm.R;

/**
 * EditText that rejects input not matching the regular expression given in its XML attribute.
 */
public class EditTextRegEx extends EditText {

	public EditTextRegEx(Context context) {
		this(context, null);
	}

	public EditTextRegEx(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get style info
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.EditTextRegEx, 0, 0);
		String regEx = mTypedArray.getString(0);
		mTypedArray.recycle();
		addTextChangedListener(new RegExWatcher(this, regEx));
	}

	class RegExWatcher implements TextWatcher {
		private EditText mEditText;
		private CharSequence mInput;
		private String mRegEx;

		public RegExWatcher(EditText editText, String regEx) {
			mEditText = editText;
			mRegEx = regEx;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mInput = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Empty text, and any text when no pattern was given, is accepted. On a mismatch, the
			// character before the cursor is removed up to the selection end and the cursor is moved
			// to the end. When the cursor is at 0, nothing is removed.
			if (mRegEx != null && !mInput.toString().equals("") && !mInput.toString().matches(mRegEx)) {
				int selectionStart = mEditText.getSelectionStart();
				int selectionEnd = mEditText.getSelectionEnd();
				if(selectionStart!=0){
					s.delete(selectionStart-1,selectionEnd);
					mEditText.setSelection(s.length());
				}
			}
		}
	}
}
