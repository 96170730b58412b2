/*
 * Shows a settings screen with four fixed rows (update, feedback, share, about) that initData
 * builds into mListData and the inner SettingAdapter draws. onCreate builds the data before the
 * views, because the adapter reads mListData. It then creates mCheckVersionUtil, which the update
 * row uses and onDestroy cancels. onItemClick routes a row click by its position, so the order in
 * initData and the switch cases must stay in step. The header's click handler closes the activity.
 */
package com.talvirio.perm.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.perm.R;
import com.talvirio.perm.ui.widget.CustomDialog;
import com.talvirio.perm.ui.widget.HeaderView;
import com.talvirio.perm.util.CheckVersionUtil;
import com.talvirio.perm.util.DataMethod;

import java.util.ArrayList;
import java.util.List;

public class SettingMainActivity extends Activity implements AdapterView.OnItemClickListener{

	protected LayoutInflater mInflater;
	protected List<SettingItem> mListData;
	private CheckVersionUtil mCheckVersionUtil;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		
		// initData must run before initView, because the adapter set in initView reads mListData
		// for its count and rows.
		initData();
		initView();
		
		// This is created after the list is wired up. Rows can only be tapped once onCreate has
		// returned, so update() finds it set.
		mCheckVersionUtil = new CheckVersionUtil(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any version check that is still running when the screen goes away.
		mCheckVersionUtil.cancelUpdate();
	}
	

	/**
	 * Adds the rows in display order. Each row is built with both flags false and reads its title
	 * and description from string resources.
	 */
	private void initData(){
		mListData = new ArrayList<SettingItem>();
		SettingItem mi = null;
		mi = new SettingItem(R.drawable.update, false, false,
				getString(R.string.update), getString(R.string.update_des));
		mListData.add(mi);
		mi = new SettingItem(R.drawable.feedback, false, false,
				getString(R.string.feedback), getString(R.string.feedback_des));
		mListData.add(mi);
		mi = new SettingItem(R.drawable.share, false, false,
				getString(R.string.share), getString(R.string.share_des));
		mListData.add(mi);
		mi = new SettingItem(R.drawable.about, false, false,
				getString(R.string.about), getString(R.string.about_des));
		mListData.add(mi);
	}
	
	private void initView(){
		mInflater = LayoutInflater.from(this);
		HeaderView headerView = (HeaderView) findViewById(R.id.setting_header);
		// Any header click finishes this activity, whichever option it carries.
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				SettingMainActivity.this.finish();
			}
		});
		
		ListView lv = (ListView) findViewById(R.id.setting_listview);
		lv.setAdapter(new SettingAdapter());
		lv.setOnItemClickListener(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int currentPosition,
			long id) {
		// Positions follow the order in initData: 0 update, 1 feedback, 2 share, 3 about. Any
		// other position is ignored, so adding or reordering rows needs a matching change here.
		switch (currentPosition) {
		case 0: //update
			update();
			break;
		case 1: //feedback
			feedback();
			break;
		case 2: //share
			share();
			break;
		case 3: //about
			about();
			break;
		}
	}


	/**
	 * Binds mListData to the rows and reuses recycled row views through a ViewHolder kept in the
	 * view's tag.
	 */
	class SettingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// The position itself serves as the row id.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			
			// A new row is inflated and its child views are looked up once. A recycled row gets
			// its holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.setting_item, null);
				holder.mText = (TextView) convertView.findViewById(R.id.itemtext);
				holder.mTextDes = (TextView) convertView.findViewById(R.id.itemtext_des);
				holder.imgSwitch = (ImageView) convertView.findViewById(R.id.imgswitch);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgicon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Only the title, description and icon are set from the item.
			SettingItem item = mListData.get(position);
			holder.mText.setText(item.text);
			holder.mTextDes.setText(item.textDes);
			holder.imgIcon.setImageResource(item.icon);
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgIcon;
			public TextView mText;
			public TextView mTextDes;
			public ImageView imgSwitch;
		}
	}

	public final class SettingItem {
		public int icon;
		public boolean bOpen;
		public boolean bToggleItem;
		public String text;
		public String textDes;
		public SettingItem(int icon, boolean bOpen, boolean bToggleItem,
				String text, String textDes) {
			super();
			this.icon = icon;
			this.bOpen = bOpen;
			this.bToggleItem = bToggleItem;
			this.text = text;
			this.textDes = textDes;
		}
	}

	private void update(){
		// Runs the version check only when a network connection is available; otherwise it shows a
		// short warning toast.
		if(DataMethod.isNetAvailable(this)){
			mCheckVersionUtil.checkVersion();
		}else{
			DataMethod.showShortToast(R.string.no_net_warn, null, this);
		}
	}
	
	/**
	 * 反馈
	 */
	private void feedback(){
		// Without a network connection nothing happens and no message is shown.
		if(DataMethod.isNetAvailable(this)){
			Intent intent = new Intent(this, FeedbackActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * 分享指定的内容
	 */
	private void share(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
		String appUrl = getString(R.string.download_adress);
		// The text is the about description followed by the share template, with the download
		// address placed into its format placeholder.
		String content=getString(R.string.phonesetting_about_des)+String.format(getString(R.string.share_content), appUrl);
		intent.putExtra(Intent.EXTRA_TEXT,content);
		// Wrapping the intent in a chooser lets the user pick the target app each time.
		startActivity(Intent.createChooser(intent, getString(R.string.share_action)));
	}
	
	/**
	 * 关于页面的对话框
	 */
	private void about(){
		View view = mInflater.inflate(R.layout.setting_about, null);
		//获取版本号
		TextView verText = (TextView)view.findViewById(R.id.versiontext);
		String version = "";
		try {
			// If the package lookup fails, the version stays empty and the dialog still opens.
			version = getPackageManager().getPackageInfo(getPackageName(),  0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		verText.setText(DataMethod.getString(this, R.string.phonesetting_about_version, version));
		
		TextView downText = (TextView)view.findViewById(R.id.downtext);
		// The download line puts the download address string into the about-download template.
		downText.setText(DataMethod.getString(this, R.string.phonesetting_about_download, DataMethod.getString(this, R.string.download_adress)));
			
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		// The positive button's listener does nothing itself, and the dialog is built and shown at
		// once.
		customBuilder.setTitle(DataMethod.getString(this, R.string.about))
			.setContentView(view)
			.setPositiveButton(DataMethod.getString(this, R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
			});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}
}
