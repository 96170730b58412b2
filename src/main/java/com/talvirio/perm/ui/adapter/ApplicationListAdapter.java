/*
 * Binds a list of AppItem entries to app rows. Each row shows the app icon, the name, a status
 * text coloured by its status code and a tick-box image for the selection flag. The adapter keeps
 * the list object passed to its constructor, so changes the caller makes to that list reach the
 * rows on the next bind. getCount and getItem handle a null list. getView reads mData without a
 * null check, so it is only reached through a count above zero.
 */
package com.talvirio.perm.ui.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.perm.R;
import com.talvirio.perm.ui.PermManager;
import com.talvirio.perm.util.Log;

import java.util.ArrayList;

public class ApplicationListAdapter extends BaseAdapter {
	private final String TAG = "ApplicationListAdapter";
    private LayoutInflater mInflater = null;
    private ArrayList<AppItem> mData = null;
    private PackageManager mPm;

    /**
     * The package manager is kept for loading each row's icon from its ApplicationInfo.
     */
    public ApplicationListAdapter(Context cxt, ArrayList<AppItem> data) {
        mInflater = LayoutInflater.from(cxt);
        mData = data;
        mPm = cxt.getPackageManager();
    }

    @Override
    public int getCount() {
    	// A null list counts as empty.
    	int ret = 0;
        if (mData != null) {
            ret = mData.size();
            Log.e(TAG, "getCount " + ret);
        } else {
            Log.e(TAG, "getCount 0");
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
    	Object ret = null;
        if (mData != null) {
            Log.e(TAG, "getItem " +position);
            // A position outside the list makes ArrayList.get throw. When the list itself is null,
            // the other branch returns null instead.
            ret = mData.get(position);
        } else {
            Log.e(TAG, "getItem null");
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Log.d(TAG, "getView position " + position);
        
        // Child views are inflated and cached only for a new row. Recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.perm_apks_item, null);
            holder.mAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
            holder.mAppName = (TextView) convertView.findViewById(R.id.appName);
            holder.mAppStatus = (TextView) convertView.findViewById(R.id.appStatus);
            holder.bSelected = (ImageView) convertView.findViewById(R.id.bSelect);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is loaded from the package manager on every bind and is not cached.
        holder.mAppIcon.setImageDrawable(mData.get(position).mInfo.loadIcon(mPm));
        holder.mAppName.setText(mData.get(position).mName);
        holder.mAppStatus.setText(mData.get(position).mPackageStatus);
        // For example, a PERM_FORBID code gives red status text, and codes that getTextColor does
        // not handle give black.
        holder.mAppStatus.setTextColor(getTextColor(mData.get(position).mPackageStatusCode));
        // Selected items show the checked tick image and others show the unchecked one.
        holder.bSelected.setImageResource(getImageResId(mData.get(position).bSelected));
        return convertView;
    }

    /**
     * Maps a status code to a text colour: forbid red, notify orange, allowed green, anything else black.
     */
    private int getTextColor(int code) {
    	int ret;
    	switch (code) {
    	case PermManager.PERM_FORBID:
    		ret = Color.rgb(255, 0, 0);
    		break;
    	case PermManager.PERM_NOTIFY:
    		ret = Color.rgb(255, 128, 0);
    		break;
    	case PermManager.PERM_ALLOWED:
    		ret = Color.rgb(0, 128, 0);
    		break;
    	default:
    		ret = Color.rgb(0, 0, 0);
    		break;
    	}
    	return ret;
    }
    
    private int getImageResId(boolean bSelected) {
    	int ret;
    	
    	if (bSelected) {
    		ret = R.drawable.checkbox_tick_checked;
    	} else {
    		ret = R.drawable.checkbox_tick_unchecked;
    	}
    	return ret;
    }
    
    public final class ViewHolder {
    	public ImageView mAppIcon;
    	public TextView  mAppName;
    	public TextView  mAppStatus;
        public ImageView bSelected;
    }
    
    /**
     * A plain data holder for one row. mPackageStatusCode picks the text colour and bSelected
     * picks the tick image.
     */
    public static final class AppItem {
    	public ApplicationInfo mInfo;
    	public String          mName;
    	public String          mPackageName;
    	public String          mPackageStatus;
    	public int             mPackageStatusCode;
        public boolean         bSelected;
    }
}
