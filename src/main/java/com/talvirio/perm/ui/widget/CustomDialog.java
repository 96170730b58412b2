/*
 * Builds the app's dialogs: the Builder collects a title, an optional content view and up to two
 * button texts with listeners, and create inflates custom_dialog, fills it and wires the buttons.
 * A shown button first calls its listener, if any, with the dialog and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE, then dismisses the dialog. The builder holds no dialog, so each create makes a
 * new one.
 */
package com.talvirio.perm.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.perm.R;

/**
 * The app's dialog: a title, a content view and up to two buttons. A button calls its listener,
 * if any, and closes the dialog; a button without text is hidden.
 */
public class CustomDialog extends Dialog {

	/**
	 * theme is a style resource; the builder always passes R.style.Dialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonListener;
		private DialogInterface.OnClickListener negativeButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// Without a content view the content area is left as inflated.
			if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).addView(contentView);
			}
			initButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonListener, DialogInterface.BUTTON_POSITIVE);
			initButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void initButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null hides the button; an empty string still shows it, blank.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The listener runs before dismiss, so it can still use the dialog.
						listener.onClick(dialog, which);
					}
					// Dismiss happens even without a listener, which is how a button given null,
					// like the negative buttons of this document's callers, simply closes the
					// dialog.
					dialog.dismiss();
				}
			});
		}
	}
}
