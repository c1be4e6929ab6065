/*
 * Audio item shown in the home list and passed to MainActivity as an intent extra, which needs
 * Serializable. Server values are strings. HomeActivity sets downMe from a check for the file on
 * disk, and played from the played-id store, before items are shown.
 */
package cn.com.obrevan.entity;

import java.io.Serializable;

/**
 * 音频
 */
public class Voice implements Serializable {
    /**
     * Fixed value, so serialized instances keep matching the class when it changes.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String uid;
    private String title;
    private String userName;
    private String userPic;
    private String play_count;
    private String praise_count;
    private String comment_count;
    private String play_string;
    private String description;
    /**
     * Its last path segment is the file name that DeviceInfo.isDownLoad looks for.
     */
    private String audio_url;
    // 上一个、下一个音频id
    private String pre;
    private String next;
    private boolean praiseMe;
    /**
     * Set by HomeActivity from DeviceInfo.isDownLoad for each loaded item.
     */
    private boolean downMe;
    /**
     * Changed through PlayedVoiceIdUtil.setPlayed before items reach the home list.
     */
    private boolean played;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPic() {
        return userPic;
    }

    public String getPlay_count() {
        return play_count;
    }

    public String getPraise_count() {
        return praise_count;
    }

    public String getComment_count() {
        return comment_count;
    }

    public void setComment_count(String comment_count) {
        this.comment_count = comment_count;
    }

    public String getPlay_string() {
        return play_string;
    }

    public String getDescription() {
        return description;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public String getPre() {
        return pre;
    }

    public String getNext() {
        return next;
    }

    public boolean isPraiseMe() {
        return praiseMe;
    }

    public boolean isDownMe() {
        return downMe;
    }

    public void setDownMe(boolean downMe) {
        this.downMe = downMe;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }
}
