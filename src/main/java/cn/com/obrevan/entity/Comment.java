/*
 * Data holder for a comment and its replies, which are nested in list as the same type. Counts are
 * kept as strings, and only the praise count and the praised-by-me flag have setters.
 */
package cn.com.obrevan.entity;

import java.util.List;

/**
 * 评论，list 为它的回复
 */
public class Comment {
    private String id;
    private String pid;
    private String uid;
    private String userName;
    /**
     * Name of the user being replied to; CommentReplyAapter shows it after '@' unless it matches
     * the comment writer.
     */
    private String by_userName;
    private String content;
    private String dateTime;
    private String praise_count;
    /**
     * Numeric text; CommentReplyAapter parses it with Integer.valueOf to decide whether to show
     * the view-all link, so text that is not a number throws there.
     */
    private String comment_count;
    private boolean mePraise;
    private List<Comment> list;

    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getBy_userName() {
        return by_userName;
    }

    public String getContent() {
        return content;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getPraise_count() {
        return praise_count;
    }

    public void setPraise_count(String praise_count) {
        this.praise_count = praise_count;
    }

    public String getComment_count() {
        return comment_count;
    }

    public boolean isMePraise() {
        return mePraise;
    }

    public void setMePraise(boolean mePraise) {
        this.mePraise = mePraise;
    }

    public List<Comment> getList() {
        return list;
    }
}
