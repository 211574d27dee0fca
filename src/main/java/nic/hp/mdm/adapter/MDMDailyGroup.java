/*
 * A group label with two lists, month and schoolName, which start empty; the fields are final but
 * the lists can still change.
 */
package nic.hp.mdm.adapter;

import java.util.ArrayList;
import java.util.List;

public class MDMDailyGroup {
    public String string;
    public final List<String> month = new ArrayList<String>();
    public final List<String> schoolName = new ArrayList<String>();

    public MDMDailyGroup(String string) {
        this.string = string;
    }
}
