// Stand-in for the PDF library's tab settings: explicit tab stops plus the interval of the default stops after
// them (plain JDK).
package com.itextpdf.text;

import java.util.List;

public class TabSettings {

    private final List<TabStop> tabStops;
    private final float tabInterval;

    public TabSettings(List<TabStop> tabStops, float tabInterval) {
        this.tabStops = tabStops;
        this.tabInterval = tabInterval;
    }

    public List<TabStop> getTabStops() {
        return tabStops;
    }

    public float getTabInterval() {
        return tabInterval;
    }
}
