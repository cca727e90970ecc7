/*
 * Stand-in for the app's backend (the real server cannot be had here): the region table it shares with the app.
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provinces, cities and counties read from the app's bundled file (lines "id,parent_id,level,name").
 */
final class Regions {

    private final Map<Integer, String> names = new HashMap<Integer, String>();
    private final Map<Integer, Integer> parents = new HashMap<Integer, Integer>();

    Regions(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(",");
            if (f.length == 4) {
                int id = Integer.parseInt(f[0].trim());
                names.put(id, f[3].trim());
                parents.put(id, Integer.parseInt(f[1].trim()));
            }
        }
    }

    boolean exists(int id) {
        return names.containsKey(id);
    }

    String name(int id) {
        String n = names.get(id);
        return n == null ? "" : n;
    }

    int parent(int id) {
        Integer p = parents.get(id);
        return p == null ? 0 : p;
    }

    /** The list label of a place: the city name, then the county name when there is one, e.g. "石家庄市长安区". */
    String label(int cityId, int countyId) {
        return name(cityId) + (countyId == 0 ? "" : name(countyId));
    }

    /** The id with all its ancestors (county, city, province), so that a filter id of any level can match. */
    Set<Integer> withAncestors(int id) {
        Set<Integer> ids = new HashSet<Integer>();
        while (id != 0 && ids.add(id)) {
            id = parent(id);
        }
        return ids;
    }
}
