/*
 * Holder pairing one comment in data with a separate reply list.
 */
package cn.com.obrevan.entity;

import java.util.List;

/**
 * 一条评论和它的回复
 */
public class CommentDetail {
    private Comment data;
    private List<Comment> list;

    public Comment getData() {
        return data;
    }

    public List<Comment> getList() {
        return list;
    }
}
