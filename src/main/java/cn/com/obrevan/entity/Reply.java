/*
 * A reply the user received: its article id and title, who wrote it and to whom, its text, and the
 * comment it answers in parent.
 */
package cn.com.obrevan.entity;

/**
 * 收到的回复
 */
public class Reply {
    private String article_id;
    private String title;
    private String userName;
    private String by_userName;
    private String content;
    private String dateTmp;
    private Comment parent;

    public String getArticle_id() {
        return article_id;
    }

    public String getTitle() {
        return title;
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

    public String getDateTmp() {
        return dateTmp;
    }

    public Comment getParent() {
        return parent;
    }
}
