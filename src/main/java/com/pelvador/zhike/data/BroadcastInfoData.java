/*
 * Mutable bean for the create-broadcast form, with one getter and one setter per private field so
 * a JSON mapper can read and write it through bean properties. No value is checked, trimmed or
 * defaulted, so each field is null until it is set or parsed.
 */
package com.pelvador.zhike.data;

import java.util.List;

/**
 * Settings of the create-broadcast form; saved as JSON by CreateSettingManger. Flags are "Y"/"N".
 */
public class BroadcastInfoData {

    private String img_url;

    private String title;

    private String start_time;

    private String playback;

    private String delay_status;

    private String portrait;

    private List<TagData> tags;

    public BroadcastInfoData() {
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getPlayback() {
        return playback;
    }

    public void setPlayback(String playback) {
        this.playback = playback;
    }

    public String getDelay_status() {
        return delay_status;
    }

    public void setDelay_status(String delay_status) {
        this.delay_status = delay_status;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public List<TagData> getTags() {
        return tags;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list also show
     * in this object and in its saved JSON.
     */
    public void setTags(List<TagData> tags) {
        this.tags = tags;
    }
}
