package com.itextpdf.tool.xml.xtra.xfa.bind;

import java.util.ArrayList;
import java.util.List;

/**
 * A data reference split into steps, each a name with an occurrence: "[*]" for all, "[n]" for the
 * n-th. A simple reference is one name; in a SOM reference a step without index means "[0]".
 */
public class DataBindReference {

    public static final int ALL = -1;

    private final List<String> names = new ArrayList<String>();
    private final List<Integer> indexes = new ArrayList<Integer>();

    private DataBindReference() {
    }

    /**
     * A name binding such as "item[*]"; without an index all same-named entries match.
     */
    public static DataBindReference createSimple(String ref) {
        DataBindReference reference = new DataBindReference();
        reference.addStep(ref, ALL);
        return reference;
    }

    public static DataBindReference createFromSom(String som) {
        DataBindReference reference = new DataBindReference();
        for (String step : som.split("\\.")) {
            if (step.length() > 0) {
                reference.addStep(step, 0);
            }
        }
        return reference;
    }

    private void addStep(String step, int defaultIndex) {
        int index = defaultIndex;
        int bracket = step.indexOf('[');
        if (bracket >= 0 && step.endsWith("]")) {
            String occ = step.substring(bracket + 1, step.length() - 1).trim();
            if ("*".equals(occ)) {
                index = ALL;
            } else {
                try {
                    index = Integer.parseInt(occ);
                } catch (NumberFormatException e) {
                    index = defaultIndex;
                }
            }
            step = step.substring(0, bracket);
        }
        names.add(step);
        indexes.add(index);
    }

    public int size() {
        return names.size();
    }

    public String getName(int step) {
        return names.get(step);
    }

    /**
     * The occurrence of the step, ALL for "[*]".
     */
    public int getIndex(int step) {
        return indexes.get(step);
    }
}
