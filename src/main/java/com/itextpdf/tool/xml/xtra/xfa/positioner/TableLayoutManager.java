package com.itextpdf.tool.xml.xtra.xfa.positioner;

import java.util.ArrayList;
import java.util.List;

/**
 * Column widths of a table subform and the widths they give the cells of its rows.
 */
public class TableLayoutManager {

    private final List<Float> columnWidths = new ArrayList<Float>();

    public TableLayoutManager(Positioner table) {
        String widths = table.getAttr("columnWidths");
        if (widths != null) {
            for (String w : widths.trim().split("\\s+")) {
                Float width = Positioner.measure(w);
                columnWidths.add(width != null && width >= 0 ? width : null);
            }
        }
    }

    /**
     * Gives every visible cell of the row the width of the columns it spans (colSpan, -1 for the
     * rest of the row). Cells beyond the columns, or over a column without width, keep their own.
     */
    public void preprocessHorizontalCellLayout(Positioner row) {
        int column = 0;
        for (Positioner cell : row.getChildren()) {
            if (cell.isHidden() || cell.isInactive()) {
                continue;
            }
            int span = 1;
            String colSpan = cell.getAttr("colSpan");
            if (colSpan != null) {
                try {
                    span = Integer.parseInt(colSpan.trim());
                } catch (NumberFormatException e) {
                    span = 1;
                }
            }
            if (span < 0) {
                span = Math.max(1, columnWidths.size() - column);
            }
            Float width = 0f;
            for (int i = column; i < column + span && width != null; i++) {
                width = i < columnWidths.size() && columnWidths.get(i) != null ? width + columnWidths.get(i) : null;
            }
            cell.forcedWidth = width;
            column += span;
        }
    }
}
