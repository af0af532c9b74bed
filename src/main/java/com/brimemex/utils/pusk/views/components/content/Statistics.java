/*
 * Builds a dashboard for one server. load(ServerConfig) stores the config and, when connected,
 * gathers each cluster's infobases, working servers and sessions into maps keyed by cluster id.
 * updateView then clears the layout and rebuilds it with four count tiles and two donut charts.
 * One chart shows sessions per application type, the other sessions per first-license series. The
 * count spans, chart containers and count headers are fields reused across reloads, while their
 * wrapping layouts are created anew each time. The no-argument load repeats the last load and does
 * nothing before the first one.
 */
package com.brimemex.utils.pusk.views.components.content;

import com._1c.v8.ibis.admin.IClusterInfo;
import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com._1c.v8.ibis.admin.ISessionInfo;
import com.brimemex.utils.pusk.exceptions.ClusterAuthenticationException;
import com.brimemex.utils.pusk.model.AppName;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.CustomIcon;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.storedobject.chart.CategoryData;
import com.storedobject.chart.Color;
import com.storedobject.chart.Data;
import com.storedobject.chart.DonutChart;
import com.storedobject.chart.Position;
import com.storedobject.chart.SOChart;
import com.storedobject.chart.Size;
import com.storedobject.chart.Tooltip;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.dom.ThemeList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Statistics extends VerticalLayout {

    /**
     * These spans are kept as fields so each reload only sets their text inside freshly built
     * tiles.
     */
    private Span clusterCount = new Span();
    private Span infobaseCount = new Span();
    private Span workingServerCount = new Span();
    private Span sessionCount = new Span();
    private ServerServiceHelper serverServiceHelper;
    private HorizontalLayout appTypeChart = new HorizontalLayout();
    private HorizontalLayout licenseChart = new HorizontalLayout();
    private H5 appTypeCount = new H5();
    private H5 licenseCount = new H5();
    private ServerConfig serverConfig;

    public Statistics(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;
        setPadding(false);
        getStyle().set("padding", "3px 16px");
    }

    public void load() {
        // This guard stops a refresh from running before any server has been chosen.
        if (serverConfig == null) {
            return;
        }
        load(serverConfig);
    }

    public void load(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        // When not connected, it returns before any change, so the previous dashboard stays on
        // screen. The config is still stored, so a later load() tries again.
        if (!ViewUtil.isConnected(serverConfig)) {
            return;
        }
        List<IClusterInfo> clusters = serverServiceHelper.getClusters(serverConfig);
        Map<UUID, List<IInfoBaseInfoShort>> infoBaseInfos = new HashMap<>();
        Map<UUID, List<WorkingServerDto>> workingServerInfos = new HashMap<>();
        Map<UUID, List<ISessionInfo>> sessions = new HashMap<>();
        // This variable is reused across iterations. Each cluster's result is stored in the map
        // before the next call replaces it.
        List<IInfoBaseInfoShort> infoBases = null;
        for (IClusterInfo cluster : clusters) {
            try {
                infoBases = serverServiceHelper.getInfoBasesShort(serverConfig, cluster.getClusterId());
            } catch (ClusterAuthenticationException e) {
                return;
            }
            infoBaseInfos.put(cluster.getClusterId(), infoBases);
            workingServerInfos.put(cluster.getClusterId(), serverServiceHelper.getWorkingServers(serverConfig, cluster.getClusterId()));
            sessions.put(cluster.getClusterId(), serverServiceHelper.getSessions(serverConfig, cluster.getClusterId()));
        }
        updateView(clusters, infoBaseInfos, workingServerInfos, sessions, ViewUtil.isConnected(serverConfig));
    }

    private void updateView(List<IClusterInfo> clusters,
                            Map<UUID, List<IInfoBaseInfoShort>> infoBaseInfos,
                            Map<UUID, List<WorkingServerDto>> workingServerInfos,
                            Map<UUID, List<ISessionInfo>> sessions,
                            boolean isConnect) {
        // Clears the previous dashboard. The count spans and chart containers are then placed into
        // new wrapping layouts.
        removeAll();
        FormLayout formLayout = new FormLayout(
                getComponent(CustomIcon.CLUSTERS, "Кластеров", clusterCount, isConnect),
                getComponent(CustomIcon.INFOBASES, "Инфобаз", infobaseCount, isConnect),
                getComponent(CustomIcon.WORKING_SERVERS, "Рабочих серверов", workingServerCount, isConnect),
                getComponent(CustomIcon.SESSIONS, "Сеансов", sessionCount, isConnect));
        // Below 800px the form has two columns, wider it has four. Each tile takes one column and
        // each chart block spans two, so the charts sit side by side at four columns and stack at
        // two.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2),
                new FormLayout.ResponsiveStep("800px", 4));
        // These blocks must be added before the update calls below, because adding them hides the
        // chart and count, and the updates then decide whether to show them.
        addDonutChartLayoutToForm("Виды приложений", appTypeChart, formLayout, appTypeCount, isConnect);
        addDonutChartLayoutToForm("Лицензии", licenseChart, formLayout, licenseCount, isConnect);

        clusterCount.setText(String.valueOf(clusters.size()));
        infobaseCount.setText(getStringSum(infoBaseInfos));
        workingServerCount.setText(getStringSum(workingServerInfos));
        sessionCount.setText(getStringSum(sessions));
        updateAppTypeChart(sessions);
        updateLicenseChart(sessions);

        add(formLayout);
    }

    /**
     * Each AppName is visited in turn and types with zero sessions are skipped, so the chart has
     * no empty slices. Categories and values are added in the same pass, so entry i of each
     * belongs together. For example, 3 sessions of one type and 2 of another give two slices and
     * the text "5 приложений".
     */
    private void updateAppTypeChart(Map<UUID, List<ISessionInfo>> sessions) {
        appTypeChart.removeAll();
        int countOfAppType;
        CategoryData categoryData = new CategoryData();
        Data data = new Data();
        int totalApps = 0;
        for (AppName appName : AppName.values()) {
            countOfAppType = getCountOfAppType(sessions, appName);
            if (countOfAppType == 0) {
                continue;
            }
            categoryData.add(ViewUtil.getAppName(appName));
            data.add(countOfAppType);
            totalApps += countOfAppType;
        }
        if (totalApps == 0) {
            appTypeChart.setVisible(false);
            appTypeCount.setVisible(false);
        } else {
            appTypeCount.setText(totalApps + " приложений");
            appTypeChart.setVisible(true);
            appTypeCount.setVisible(true);
        }
        // The chart is built and added even when hidden. In that case the category and data lists
        // are empty.
        Tooltip donutChartTooltip = new Tooltip();
        donutChartTooltip
                .append(categoryData)
                .append(": ").append(data);
        appTypeChart.add(getDonutChart(categoryData, data, donutChartTooltip));
    }

    /**
     * Each session with at least one license counts once, under the series of its first license
     * only. Sessions without licenses are left out. For example, two sessions with series A and
     * one with series B give A=2, B=1 and a total of 3.
     */
    private void updateLicenseChart(Map<UUID, List<ISessionInfo>> sessions) {
        licenseChart.removeAll();
        Map<String, Integer> licenseTypes = new HashMap<>();
        sessions.values().stream()
                .flatMap(List::stream)
                .filter(s -> s.getLicenses().size() > 0)
                .forEach(s -> {
                    String licenseSeries = s.getLicenses().get(0).getSeries();
                    licenseTypes.merge(licenseSeries, 1, Integer::sum);
                });
        CategoryData categoryData = new CategoryData();
        Data data = new Data();
        // Slices follow HashMap iteration order, so their order is not fixed, but each label and
        // its value are added together and stay paired.
        licenseTypes.forEach((k, v) -> {
            categoryData.add(k);
            data.add(v);
        });
        if (licenseTypes.isEmpty()) {
            licenseChart.setVisible(false);
            licenseCount.setVisible(false);
        } else {
            // This sum equals the number of sessions that hold at least one license, not the
            // number of licenses.
            licenseCount.setText("Использовано лицензий " + licenseTypes.values().stream()
                    .mapToInt(Integer::intValue)
                    .sum());
            licenseChart.setVisible(true);
            licenseCount.setVisible(true);
        }
        Tooltip donutChartTooltip = new Tooltip();
        donutChartTooltip
                .append("Номер ")
                .append(categoryData)
                .append(": ").append(data)
                .append(" лицензий");
        licenseChart.add(getDonutChart(categoryData, data, donutChartTooltip));
    }

    /**
     * Adds up, across all clusters, the sessions whose app id matches the given AppName through
     * equalsName.
     */
    public int getCountOfAppType(Map<UUID, List<ISessionInfo>> sessionsMap, AppName appName) {
        return sessionsMap.values().stream()
                .mapToInt(sessions -> (int) sessions.stream()
                        .filter(s -> appName.equalsName(s.getAppId()))
                        .count())
                .sum();
    }

    /**
     * Sums the list sizes over all clusters. For example, clusters with 2 and 3 infobases give
     * "5", and an empty map gives "0".
     */
    private <T> String getStringSum(Map<UUID, List<T>> map) {
        return String.valueOf(map.values().stream().mapToInt(b -> b.size()).sum());
    }

    /**
     * The isConnect flag switches the icon color and the CSS classes between primary and grey
     * styling for the tile and its count.
     */
    private Component getComponent(CustomIcon vaadinIcon, String label, Span countSpan, boolean isConnect) {
        Span name = new Span(label + ": ");
        Icon icon = ViewUtil.createIcon(vaadinIcon, isConnect ? "var(--lumo-primary-color-50pct)" : "var(--lumo-contrast-40pct)", label);
        countSpan.addClassName(isConnect ? "primary-color-50pct" : "grey-color");
        HorizontalLayout layout = new HorizontalLayout(icon, name, countSpan);
        layout.setHeight("70px");
        layout.addClassName(isConnect ? "block" : "grey-block");
        layout.setAlignItems(FlexComponent.Alignment.CENTER);
        return layout;
    }

    /**
     * The chart container and count text start hidden here. updateAppTypeChart and
     * updateLicenseChart show them only when there is data.
     */
    private void addDonutChartLayoutToForm(String titleText, HorizontalLayout chartLayout, FormLayout formLayout, H5 countText, boolean isConnect) {
        H4 title = new H4(titleText);
        title.addClassName(isConnect ? "header" : "grey-header");
        countText.addClassName(isConnect ? "header" : "grey-header");
        countText.setVisible(false);
        VerticalLayout parentLayout = new VerticalLayout(title, chartLayout, countText);
        parentLayout.setHeight("500px");
        parentLayout.addClassName(isConnect ? "block" : "grey-block");
        parentLayout.setPadding(false);
        chartLayout.setVisible(false);
        chartLayout.setSizeFull();
        formLayout.add(parentLayout);
        formLayout.setColspan(parentLayout, 2);
    }

    /**
     * The chart fills its container and is moved down by 10% of its height. The theme is read when
     * the chart is built, so the white label and legend text for the dark theme only changes after
     * the next reload.
     */
    private SOChart getDonutChart(CategoryData labels, Data data, Tooltip tooltip) {
        SOChart soChart = new SOChart();
        soChart.setSize("100%", "100%");
        DonutChart donutChart = new DonutChart(labels, data);
        Position p = new Position();
        p.setTop(Size.percentage(10));
        donutChart.setPosition(p);
        ThemeList themeList = UI.getCurrent().getElement().getThemeList();
        if (themeList.contains("dark")) {
            donutChart.getLabel(true).setColor(new Color("white"));
            soChart.getDefaultLegend().getTextStyle(true).setColor(new Color("white"));
        }
        donutChart.setTooltip(tooltip);
        soChart.add(donutChart);
        return soChart;
    }
}
