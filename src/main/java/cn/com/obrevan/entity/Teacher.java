/*
 * Speaker data: id, picture, nickname, play and praise counts as strings, and a description. No
 * setters are defined.
 */
package cn.com.obrevan.entity;

/**
 * 主讲人
 */
public class Teacher {
    private String id;
    private String pic;
    private String nick_name;
    private String play_count;
    private String praise_count;
    private String description;

    public String getId() {
        return id;
    }

    public String getPic() {
        return pic;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getPlay_count() {
        return play_count;
    }

    public String getPraise_count() {
        return praise_count;
    }

    public String getDescription() {
        return description;
    }
}
