/*
 * Two tag groups, industry and scene, each with a getter and setter. The getters hand out the
 * stored list itself, so a caller who edits it edits this object.
 */
package com.pelvador.zhike.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The two tag groups; neither list is ever null.
 */
public class TagListResponse {

    private List<TagData> industry = new ArrayList<>();

    private List<TagData> scene = new ArrayList<>();

    public TagListResponse() {
    }

    public List<TagData> getIndustry() {
        return industry;
    }

    public void setIndustry(List<TagData> industry) {
        // A null from the mapper or a caller is swapped for a fresh empty list, so callers can
        // iterate the getter's result directly.
        this.industry = industry == null ? new ArrayList<TagData>() : industry;
    }

    public List<TagData> getScene() {
        return scene;
    }

    public void setScene(List<TagData> scene) {
        this.scene = scene == null ? new ArrayList<TagData>() : scene;
    }
}
