package com.jalletra.common.model;

/**
 * A vehicle type: the id sent to and read from the server, and its display name. The fixed list
 * is in {@link com.jalletra.common.adapter.VehicleTypeAdapter}.
 */
public class VehicleTypeModel {

    private static final VehicleTypeModel DEFAULT = new VehicleTypeModel(1, "普通货车");

    private int id;
    private String name;

    public VehicleTypeModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the type a new vehicle starts with, never null
     */
    public static VehicleTypeModel getDefault() {
        return DEFAULT;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
