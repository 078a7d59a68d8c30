package com.ralronia.aegis.core.model;

import java.io.Serializable;

/**
 * A chapter of a video: its title and where it starts, in whole seconds written as a decimal
 * string (the chapters sheet and the chapter seek bar both read it so).
 */
public class Chapter implements Serializable {

    private final String title;

    private final String startTime;

    public Chapter(String title, String startTime) {
        this.title = title;
        this.startTime = startTime;
    }

    public String getTitle() {
        return title;
    }

    public String getStartTime() {
        return startTime;
    }
}
