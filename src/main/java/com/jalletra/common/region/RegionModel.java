package com.jalletra.common.region;

import java.util.ArrayList;
import java.util.List;

/**
 * A region of the administrative tree: the country root (level 0, id 0), a province (1), a city
 * (2) or a county (3). Ids are administrative division codes.
 */
public class RegionModel {

    private int id;
    private int parentId;
    private int level;
    private String name;
    private RegionModel parent;
    private List<RegionModel> children = new ArrayList<RegionModel>();

    /**
     * @param parent the parent region, or null for the root; its id becomes the parent id
     */
    public RegionModel(int id, int level, String name, RegionModel parent) {
        this.id = id;
        this.level = level;
        this.name = name;
        setParent(parent);
    }

    void setParent(RegionModel parent) {
        this.parent = parent;
        this.parentId = parent == null ? 0 : parent.getId();
    }

    public int getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public RegionModel getParent() {
        return parent;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    /**
     * The province, city and county names joined, e.g. "河北省石家庄市长安区". A name equal to its
     * parent's (北京市 under 北京市) is not repeated, and the country root is left out.
     */
    public String getMergerName() {
        if (parent == null || parent.getLevel() == 0) {
            return name;
        }
        String parentName = parent.getMergerName();
        if (name.equals(parent.getName())) {
            return parentName;
        }
        return parentName + name;
    }

    public List<RegionModel> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "RegionModel{id=" + id + ", level=" + level + ", name=" + name + ", parentId=" + parentId + "}";
    }
}
