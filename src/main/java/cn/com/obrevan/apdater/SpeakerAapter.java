/*
 * Adapts a list of Voice items to rows of speaker_item and starts audio downloads from them. Each
 * row's size label is wired once to its ViewHolder, which keeps the row's current position. A tap
 * looks up the Voice at that position, and getVoiceDetail fetches its full record through
 * ApiHomeUtils.getRowData. A record with an audio URL is handed to DownloadService with "path" and
 * "id" extras. Other code calls setItemProgress with a row view to show a download percent or a
 * finished state in that same label, and getView resets the label on every bind.
 */
package cn.com.obrevan.apdater;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.obrevan.R;
import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.DownloadService;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.StringUtils;
import cn.com.obrevan.utils.ToastUtils;

import java.util.List;

public class SpeakerAapter extends BaseListAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private List<Voice> mData;

    public SpeakerAapter(Context mContext, List<Voice> mData) {
        this.mContext = mContext;
        this.mData = mData;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public void setBusyState(boolean isBusy) {
        super.setBusyState(isBusy);
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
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
     * Acts as the click listener for the size label; position starts at -1 and is replaced on each
     * getView bind, so a tap resolves whichever voice the recycled row currently shows.
     */
    public class ViewHolder implements View.OnClickListener {

        public ImageView mImageView;
        public TextView mSize;
        public TextView mTitle;
        public TextView mPlayed;
        public TextView mTime;
        public TextView mPrasied;
        public TextView mComment;
        public View mDividerLine;
        private int position = -1;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            // A negative position means the holder was never bound, so no voice can be looked up
            // and a toast is shown instead.
            if (position < 0) {
                ToastUtils.showToast(mContext, "音频地址不存在");
            } else {
                Voice mVoice = mData.get(position);
                getVoiceDetail(mVoice.getId());
            }

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.speaker_item, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.head_icon);
            mViewHolder.mSize = (TextView) convertView.findViewById(R.id.size);

            mViewHolder.mTitle = (TextView) convertView.findViewById(R.id.listen_title);
            mViewHolder.mPlayed = (TextView) convertView.findViewById(R.id.played);
            mViewHolder.mTime = (TextView) convertView.findViewById(R.id.time);
            mViewHolder.mPrasied = (TextView) convertView.findViewById(R.id.parised);
            mViewHolder.mComment = (TextView) convertView.findViewById(R.id.commented);
            mViewHolder.mDividerLine = convertView.findViewById(R.id.divider_line);
            // Registered once at inflation; rebinding updates only the holder's position, not the
            // listener.
            mViewHolder.mSize.setOnClickListener(mViewHolder);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        mViewHolder.setPosition(position);
        // Hides the divider under the last row only, e.g. with 5 voices position 4 gets none.
        if (position == (mData.size() - 1)) {
            mViewHolder.mDividerLine.setVisibility(View.GONE);
        } else {
            mViewHolder.mDividerLine.setVisibility(View.VISIBLE);
        }
        Voice mVoice = (Voice) getItem(position);
        // Cleared on bind so a recycled row does not show another voice's progress text or icon.
        mViewHolder.mSize.setText("");
        mViewHolder.mSize.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.speaker_download, 0);

        mViewHolder.mTitle.setText(StringUtils.ToDBC(mVoice.getTitle()));
        mViewHolder.mPlayed.setText(mVoice.getPlay_count());
        mViewHolder.mTime.setText(mVoice.getPlay_string());
        mViewHolder.mPrasied.setText(mVoice.getPraise_count());
        mViewHolder.mComment.setText(mVoice.getComment_count());

        // Played voices get the grey_line color; both branches set a color so a recycled row never
        // keeps the previous voice's shade.
        if (mVoice.isPlayed()) {
            mViewHolder.mTitle.setTextColor(mContext.getResources().getColor(R.color.grey_line));
        } else {
            mViewHolder.mTitle.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        return convertView;
    }

    private void getVoiceDetail(final String id) {
        ApiHomeUtils.getRowData(mContext, id, new HttpConnectionUtil.RequestCallback() {
            @Override
            public void execute(ParseModel mParseModel) {
                // Status arrives as a string and only the exact text "true" counts as success; any
                // other value shows the server's error text.
                if (mParseModel.getStatus().equals("true")) {
                    Voice mVoice = JsonUtils.fromJson(mParseModel.getData().toString(), Voice.class);
                    // A missing record or an empty audio URL ends the callback silently, with no
                    // toast and no download.
                    if(mVoice == null || StringUtils.isEmpty(mVoice.getAudio_url())){
                        return;
                    }
                    //开始下载
                    Intent mIntent = new Intent(mContext, DownloadService.class);
                    mIntent.putExtra("path", mVoice.getAudio_url());
                    mIntent.putExtra("id", mVoice.getId());
                    mContext.startService(mIntent);
                } else {
                    ToastUtils.showToast(mContext, mParseModel.getError());
                }
            }
        });
    }

    /**
     * Updates the size label inside a row view the caller supplies: progress of 100 or more swaps
     * the right-hand icon to btn_down2 and sets the downloaded text, while lower values show a
     * percent, e.g. 42 becomes "42%". Any exception during the update, such as a row view without
     * the expected tag, is printed and dropped.
     */
    public void setItemProgress(View mView, int position, int progress) {
        try {
            ViewHolder mViewHolder = (ViewHolder) mView.getTag();
            TextView view = (TextView) mView.findViewById(R.id.size);
            if (view != null || (mViewHolder != null && position == mViewHolder.position)) {
                if (progress >= 100) {
                    Drawable nav_down = mContext.getResources().getDrawable(
                            R.drawable.btn_down2);
                    // setCompoundDrawables draws nothing for a drawable without bounds, so they
                    // are set to its minimum size first.
                    nav_down.setBounds(0, 0, nav_down.getMinimumWidth(),
                            nav_down.getMinimumHeight());
                    view.setCompoundDrawables(null, null, nav_down, null);
                    view.setText("已下载");
                } else {
                    view.setText(progress + "%");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
