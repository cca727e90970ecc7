package com.jalletra.common.region;

import android.util.Log;
import android.util.SparseArray;

import com.chonwhite.core.ContextProvider;
import com.jalletra.common.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The region tree, read once from the bundled file res/raw/regions (UTF-8 lines
 * "id,parent_id,level,name"). Id 0 is the country root "全国", parent of the provinces.
 */
public class RegionManager {

    private static final String TAG = "RegionManager";

    private static RegionManager instance;

    private SparseArray<RegionModel> regions = new SparseArray<RegionModel>();

    public static synchronized RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
            instance.load();
        }
        return instance;
    }

    /**
     * @return the region with this id, or null if there is none
     */
    public RegionModel getRegionById(int id) {
        return regions.get(id);
    }

    /**
     * Finds a city by name; "石家庄" and "石家庄市" both find 石家庄市.
     *
     * @return the city, or null if no city has that name
     */
    public RegionModel getRegionByName(String cityName) {
        if (cityName == null) {
            return null;
        }
        String wanted = stripCitySuffix(cityName.trim());
        for (int i = 0; i < regions.size(); i++) {
            RegionModel region = regions.valueAt(i);
            if (region.getLevel() == 2 && stripCitySuffix(region.getName()).equals(wanted)) {
                return region;
            }
        }
        return null;
    }

    private static String stripCitySuffix(String name) {
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }

    private void load() {
        RegionModel root = new RegionModel(0, 0, "全国", null);
        regions.put(0, root);

        List<String[]> rows = new ArrayList<String[]>();
        InputStream in = ContextProvider.getContext().getResources().openRawResource(R.raw.regions);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split(",");
                if (fields.length < 4) {
                    continue;
                }
                int id = Integer.parseInt(fields[0].trim());
                int level = Integer.parseInt(fields[2].trim());
                regions.put(id, new RegionModel(id, level, fields[3].trim(), null));
                rows.add(fields);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read regions", e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        // Linked in a second pass, so a child may come before its parent in the file.
        for (String[] fields : rows) {
            RegionModel region = regions.get(Integer.parseInt(fields[0].trim()));
            RegionModel parent = regions.get(Integer.parseInt(fields[1].trim()));
            if (parent != null) {
                region.setParent(parent);
                parent.getChildren().add(region);
            }
        }
    }
}
