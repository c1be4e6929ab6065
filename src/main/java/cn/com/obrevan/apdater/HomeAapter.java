/*
 * Lists Voice items as home_listen_item rows showing the speaker, the title, the play, praise and
 * comment counts, a downloaded flag and an avatar loaded with Universal Image Loader. Titles of
 * played items are greyed. Rows are split into two view types by isDownMe, even though both types
 * inflate the same layout.
 */
package cn.com.obrevan.apdater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.obrevan.MyApplication;
import cn.com.obrevan.R;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HomeAapter extends BaseListAdapter {

    private Context mContext;
    private List<Voice> mData;
    private LayoutInflater mLayoutInflater;

    public HomeAapter(Context context, List<Voice> data) {
        mContext = context;
        mData = data;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setBusyState(boolean busyState) {
        super.setBusyState(busyState);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Unlike a bare setter, this refreshes the list right away.
     */
    public void setData(List<Voice> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The type is 1 when isDownMe is true and 0 otherwise. ListView reuses a convertView only
     * within the same type, so rows of the two kinds never share views.
     */
    @Override
    public int getItemViewType(int position) {
        Voice voice = mData.get(position);
        boolean isDownMe = voice.isDownMe();
        return isDownMe ? 1 : 0;
    }

    /**
     * This must be greater than every value getItemViewType returns, here 0 and 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.home_listen_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.head_icon);
            viewHolder.mSpeakerName = (TextView) convertView.findViewById(R.id.speaker_name);
            viewHolder.mTitle = (TextView) convertView.findViewById(R.id.listen_title);
            viewHolder.mPlayed = (TextView) convertView.findViewById(R.id.played);
            viewHolder.mTime = (TextView) convertView.findViewById(R.id.time);
            viewHolder.mPrasied = (TextView) convertView.findViewById(R.id.parised);
            viewHolder.mComment = (TextView) convertView.findViewById(R.id.commented);
            viewHolder.mDividerLine = convertView.findViewById(R.id.divider_line);
            viewHolder.mDownloadFlag = (TextView) convertView.findViewById(R.id.download_flag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The last row hides its divider. Both branches set visibility because a recycled view may
        // come from another position.
        if (position == mData.size() - 1) {
            viewHolder.mDividerLine.setVisibility(View.GONE);
        } else {
            viewHolder.mDividerLine.setVisibility(View.VISIBLE);
        }
        Voice voice = (Voice) getItem(position);
        viewHolder.mSpeakerName.setText(voice.getUserName());
        viewHolder.mTitle.setText(StringUtils.ToDBC(voice.getTitle()));
        viewHolder.mPlayed.setText(voice.getPlay_count());
        viewHolder.mTime.setText(voice.getPlay_string());
        viewHolder.mPrasied.setText(voice.getPraise_count());
        viewHolder.mComment.setText(voice.getComment_count());
        // Visibility and colour are set on both branches, so state left over from a recycled row
        // is always overwritten.
        if (voice.isDownMe()) {
            viewHolder.mDownloadFlag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mDownloadFlag.setVisibility(View.GONE);
        }
        if (voice.isPlayed()) {
            viewHolder.mTitle.setTextColor(mContext.getResources().getColor(R.color.grey_line));
        } else {
            viewHolder.mTitle.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        // The avatar loads asynchronously, using options that MyApplication builds from the
        // home_head_icon drawable.
        ImageLoader.getInstance().displayImage(voice.getUserPic(), viewHolder.mImageView, MyApplication.getInstance().getOptions(R.drawable.home_head_icon));
        return convertView;
    }

    /**
     * A static holder with no listeners that caches the row's views so findViewById runs once per
     * inflated view.
     */
    static class ViewHolder {
        public ImageView mImageView;
        public TextView mSpeakerName;
        public TextView mTitle;
        public TextView mPlayed;
        public TextView mTime;
        public TextView mPrasied;
        public TextView mComment;
        public View mDividerLine;
        public TextView mDownloadFlag;
    }
}
