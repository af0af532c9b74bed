// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.io.Serializable;

/** A donut (echarts pie with an inner radius). */
public class DonutChart implements Serializable {

    private final CategoryData labels;
    private final Data data;
    private Position position;
    private TextStyle label;
    private Tooltip tooltip;

    public DonutChart(CategoryData labels, Data data) {
        this.labels = labels;
        this.data = data;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public TextStyle getLabel(boolean create) {
        if (label == null && create) {
            label = new TextStyle();
        }
        return label;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Builds this stub's own compact JSON for so-chart.js rather than a full echarts option: items
     * pair labels[i] with data[i] up to the shorter list, and an unset position, label colour or
     * tooltip is sent as an empty string.
     */
    JsonObject toJson() {
        JsonArray items = Json.createArray();
        for (int i = 0; i < Math.min(labels.size(), data.size()); i++) {
            JsonObject item = Json.createObject();
            item.put("name", labels.get(i));
            item.put("value", data.get(i).doubleValue());
            items.set(i, item);
        }
        JsonObject o = Json.createObject();
        o.put("data", items);
        o.put("top", position == null ? "" : position.getTop());
        o.put("labelColor", TextStyle.color(label));
        o.put("tooltip", tooltip == null ? "" : tooltip.toString());
        return o;
    }
}
