// Stand-in for the SO Charts add-on (com.storedobject.chart): only what PUSK uses.
package com.storedobject.chart;

import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.html.Div;
import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A chart area; its donuts are drawn by echarts (so-chart.js) when it is attached. */
@NpmPackage(value = "echarts", version = "5.6.0")
@JsModule("./so-chart.js")
public class SOChart extends Div {

    private final List<DonutChart> charts = new ArrayList<>();
    private final Legend legend = new Legend();

    /**
     * Drawing happens only on attach, so charts added after the chart is shown stay undrawn until
     * it is attached again; the real SOChart offers an update method for redrawing.
     */
    public SOChart() {
        addAttachListener(e -> draw());
    }

    public void setSize(String width, String height) {
        setWidth(width);
        setHeight(height);
    }

    public void add(DonutChart... charts) {
        this.charts.addAll(Arrays.asList(charts));
    }

    public Legend getDefaultLegend() {
        return legend;
    }

    private void draw() {
        JsonArray series = Json.createArray();
        for (DonutChart c : charts) {
            series.set(series.length(), c.toJson());
        }
        JsonObject o = Json.createObject();
        o.put("legendColor", TextStyle.color(legend.getTextStyle(false)));
        o.put("series", series);
        getElement().executeJs("window.soChart(this, $0)", o);
    }
}
