/*
 * Stand-in for the platform, not the platform: a message for the platform's message service: its
 * title, its text and the users it goes to. JSON bean.
 */
package kd.bos.message;

import java.util.List;

public class MessageInfo {
    private Long id;
    private String title;
    private String content;
    private List<Long> userIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
