// Stand-in for the SO Charts add-on (com.storedobject.chart): draws SOChart's donuts with echarts.
import * as echarts from 'echarts/core';
import { PieChart } from 'echarts/charts';
import { LegendComponent, TooltipComponent } from 'echarts/components';
import { CanvasRenderer } from 'echarts/renderers';

echarts.use([PieChart, LegendComponent, TooltipComponent, CanvasRenderer]);

window.soChart = (el, o) => {
  if (el.soChart) el.soChart.dispose();
  if (el.soResize) el.soResize.disconnect();
  const chart = echarts.init(el);
  chart.setOption({
    legend: { textStyle: o.legendColor ? { color: o.legendColor } : {} },
    tooltip: { trigger: 'item' },
    series: o.series.map((s) => ({
      type: 'pie',
      radius: ['40%', '70%'],
      top: s.top || undefined,
      data: s.data,
      label: s.labelColor ? { color: s.labelColor } : {},
      tooltip: s.tooltip ? { formatter: s.tooltip } : {}
    }))
  });
  el.soChart = chart;
  el.soResize = new ResizeObserver(() => chart.resize());
  el.soResize.observe(el);
};
