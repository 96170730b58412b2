/*
 * Sends the user's text and contact to the server's feedback path. onClick checks both trimmed
 * fields and, when neither is empty, hands them to SendTask, which posts them off the UI thread
 * and reports the result on it. Success closes the screen; failure keeps it open so the user can
 * send again.
 */
package com.talvirio.perm.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talvirio.perm.R;
import com.talvirio.perm.ui.widget.EditTextRegEx;
import com.talvirio.perm.util.DataMethod;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Sends the user's feedback and contact to the app's server.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {

	private EditText mContent;
	private EditTextRegEx mContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedback);
		mContent = (EditText) findViewById(R.id.content);
		mContact = (EditTextRegEx) findViewById(R.id.str);
		findViewById(R.id.sendbutton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String content = mContent.getText().toString().trim();
		String contact = mContact.getText().toString().trim();
		// Content is checked first, so with both fields empty only the content error is shown.
		if (content.length() == 0) {
			DataMethod.showShortToast(R.string.feedback_error_content, null, this);
		} else if (contact.length() == 0) {
			DataMethod.showShortToast(R.string.feedback_error_contact, null, this);
		} else {
			// params[0] is the content and params[1] the contact, the order doInBackground reads
			// them in.
			new SendTask().execute(content, contact);
		}
	}

	class SendTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Each value is URL-encoded in UTF-8 so that an & or = in the text cannot split
				// the form body; the answer's text is ignored and only an IOException counts as
				// failure.
				DataMethod.requestServer(FeedbackActivity.this, "feedback",
						"content=" + URLEncoder.encode(params[0], "UTF-8")
						+ "&contact=" + URLEncoder.encode(params[1], "UTF-8"));
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			// Runs on the UI thread after doInBackground, which is where the toast and finish can
			// be called.
			if (sent) {
				DataMethod.showShortToast(R.string.feedback_send_success, null, FeedbackActivity.this);
				finish();
			} else {
				DataMethod.showShortToast(R.string.feedback_send_fail, null, FeedbackActivity.this);
			}
		}
	}
}
