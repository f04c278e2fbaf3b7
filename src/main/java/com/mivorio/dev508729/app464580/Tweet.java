package com.mivorio.dev508729.app464580;

import java.util.Date;

import twitter4j.Status;
import twitter4j.User;

/** One tweet of the list, taken from a twitter4j status. */
public class Tweet {
    private final long id;
    private final String text;
    private final String userName;
    private final String screenName;
    private final Date createdAt;

    public Tweet(Status status) {
        User user = status.getUser();
        id = status.getId();
        text = status.getText();
        userName = (user != null) ? user.getName() : null;
        screenName = (user != null) ? user.getScreenName() : null;
        createdAt = status.getCreatedAt();
    }

    /** A tweet with an id, a text and a user can be listed, paged from and shared. */
    public boolean isValid() {
        return id > 0 && text != null && screenName != null;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public String getScreenName() {
        return screenName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
