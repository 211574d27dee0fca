/*
 * One dashboard group: a label in string plus parallel lists with one entry per child row, where
 * totalSchool sets the child count and the others hold that row's figures.
 */
package nic.hp.mdm.adapter;

import java.util.ArrayList;
import java.util.List;

public class DashboardGroup {
    public String string;
    public List<String> totalSchool = new ArrayList<String>();
    public List<String> dailyReported = new ArrayList<String>();
    public List<String> dailyNotReported = new ArrayList<String>();
    public List<String> totalmealServed = new ArrayList<String>();
    public List<String> monthlyReported = new ArrayList<String>();
    public List<String> monthlyNotReported = new ArrayList<String>();
    public List<String> enrollment = new ArrayList<String>();

    public DashboardGroup(String string) {
        this.string = string;
    }
}
