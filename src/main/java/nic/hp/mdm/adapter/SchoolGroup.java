/*
 * Holds one group's heading and three parallel child lists (name, detail and isReported), which
 * the expandable adapter reads at the same index.
 */
package nic.hp.mdm.adapter;

import java.util.ArrayList;
import java.util.List;

public class SchoolGroup {
    public final List<String> detail =
            new ArrayList<String>();
    public final List<String> isReported =
            new ArrayList<String>();
    public final List<String> name =
            new ArrayList<String>();
    public String string;

    public SchoolGroup(String string) {
        this.string =
                string;
    }
}
