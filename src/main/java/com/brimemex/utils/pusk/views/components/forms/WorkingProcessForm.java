/*
 * Shows one working-process record from the cluster admin API as a read-only form: host, usage
 * mode and state fields on top, a bordered two-column statistics block, then licence text. The
 * three-argument bind stores the server config and cluster id and then binds the record. The
 * refresh button later uses that stored context and the bound record's process id to fetch a fresh
 * record and rebind it. Binding first registers the derived or formatted fields explicitly, then
 * matches the remaining fields to bean properties by name, and finally sets the bean.
 */
package com.brimemex.utils.pusk.views.components.forms;

import com._1c.v8.ibis.admin.IPortRangeInfo;
import com._1c.v8.ibis.admin.IWorkingProcessInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.HeaderHorizontalLayout;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.model.converter.KbToMbConverter;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class WorkingProcessForm extends FormLayout {

    /**
     * Used only by the refresh handler to fetch the record again.
     */
    private final ServerServiceHelper serverServiceHelper;

    private TextField hostName = new TextField("Компьютер");
    // Settings fields
    private ComboBox<Integer> use = new ComboBox<>("Использование");
    private Checkbox enable = new Checkbox("Включен");
    private Checkbox running = new Checkbox("Активен");

    //Statistics fields
    private Span settingsSpan = new Span("Статистика");
    private IntegerField availablePerfomance = new IntegerField("Доступная производительность");
    private TextField startedAt = new TextField("Время запуска");

    private IntegerField mainPort = new IntegerField("IP Порт");

    private TextField avgBackCallTime = new TextField("Реакция сервера");
    private IntegerField connections = new IntegerField("Соединений");

    private TextField avgServerCallTime = new TextField("Затрачено сервером");
    private TextField pid = new TextField("PID процесса ОС");

    private TextField avgDBCallTime = new TextField("Затрачено СУБД");
    /**
     * Shows megabytes; the bean's value passes through KbToMbConverter on the way in.
     */
    private NumberField memorySize = new NumberField("Занято памяти");

    private TextField avgLockCallTime = new TextField("Затрачено менеджером блокировок");
    private TextField avgThreads = new TextField("Клиентских потоков");


    private TextField license = new TextField("Лицензия");


    /**
     * Its bean is the currently shown record, and it stays null until the first bind call.
     */
    private BeanValidationBinder<IWorkingProcessInfo> binder = new BeanValidationBinder<>(IWorkingProcessInfo.class);

    /**
     * Set only by the three-argument bind and read by the refresh handler, so that overload must
     * run before refresh is pressed.
     */
    private ServerConfig serverConfig;
    private UUID clusterId;


    public WorkingProcessForm(ServerServiceHelper serverServiceHelper) {
        this.serverServiceHelper = serverServiceHelper;

        HorizontalLayout headerLayout = new HeaderHorizontalLayout("Рабочий процесс");

        Button refreshBtn = ViewUtil.getRefreshBtn(e -> {
            // Needs a record already bound, since the process id is read from the binder's current
            // bean.
            IWorkingProcessInfo workingProcess = serverServiceHelper.getWorkingProcessInfo(serverConfig, clusterId, binder.getBean().getWorkingProcessId());
            bind(workingProcess);
        });

        HorizontalLayout btnsLayout = new HorizontalLayout(refreshBtn);
        btnsLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);

        headerLayout.add(btnsLayout);

        memorySize.setSuffixComponent(new Span("Мб"));

        avgBackCallTime.setSuffixComponent(new Span("секунд"));
        avgServerCallTime.setSuffixComponent(new Span("секунд"));
        avgDBCallTime.setSuffixComponent(new Span("секунд"));
        avgLockCallTime.setSuffixComponent(new Span("секунд"));

        // Only these three codes are offered; any other code would get the empty label from
        // getUseString.
        use.setItems(Arrays.asList(0, 1, 2));
        use.setItemLabelGenerator(n -> getUseString(n));

        HorizontalLayout statisticsBlockHorizontalLayout = new HorizontalLayout();
        statisticsBlockHorizontalLayout.setWidthFull();

        FormLayout statisticsLayout = new FormLayout(
                settingsSpan,
                startedAt,
                availablePerfomance,
                mainPort,
                avgBackCallTime,
                connections,
                avgServerCallTime,
                pid,
                avgDBCallTime,
                memorySize,
                avgLockCallTime,
                avgThreads);

        // Lets the heading span both columns so that it sits alone on its own row.
        statisticsLayout.setColspan(settingsSpan, 2);
        // Below 500px the statistics show in one column; from 500px on they show in two.
        statisticsLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2));

        statisticsBlockHorizontalLayout.add(statisticsLayout);
        statisticsBlockHorizontalLayout.addClassName("thick-border");
        statisticsBlockHorizontalLayout.setWidthFull();

        add(headerLayout,
                hostName,
                use,
                enable,
                running,
                statisticsBlockHorizontalLayout,
                license);

        setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("500px", 2));
        setColspan(headerLayout, 2);
        setColspan(statisticsBlockHorizontalLayout, 2);
        setColspan(license, 2);
        setWidth("70%");

        // The whole form, nested fields included, is display-only, which matches the null setters
        // passed in bind.
        ViewUtil.setReadOnly(this, true);
    }

    public void bind(ServerConfig serverConfig, UUID clusterId, IWorkingProcessInfo workingProcessInfo) {
        this.serverConfig = serverConfig;
        this.clusterId = clusterId;
        bind(workingProcessInfo);
    }

    public void bind(IWorkingProcessInfo workingProcessInfo) {
        // The bean reports running as a number, so the checkbox is ticked only for exactly 1; for
        // example 0 or 2 both leave it clear.
        binder.forField(running).bind(d -> d.getRunning() == 1, null);
        binder.forField(memorySize).withConverter(new KbToMbConverter()).bind(IWorkingProcessInfo::getMemorySize, null);
        binder.forField(startedAt).bind(d -> ViewUtil.convertDateToString(d.getStartedAt()), null);

        // Server response is derived as the sum of the server, DBMS and lock-manager times; for
        // example 0.5 + 0.2 + 0.1 is shown as 0.8 through double6ToString.
        binder.forField(avgBackCallTime).bind(d -> ViewUtil.double6ToString(d.getAvgServerCallTime() + d.getAvgDBCallTime() + d.getAvgLockCallTime()), null);
        binder.forField(avgServerCallTime).bind(d -> ViewUtil.double6ToString(d.getAvgServerCallTime()), null);
        binder.forField(avgDBCallTime).bind(d -> ViewUtil.double6ToString(d.getAvgDBCallTime()), null);
        binder.forField(avgLockCallTime).bind(d -> ViewUtil.double6ToString(d.getAvgLockCallTime()), null);
        binder.forField(avgThreads).bind(d -> ViewUtil.double6ToString(d.getAvgThreads()), null);
        binder.forField(license).bind(d -> ViewUtil.getLicenseInfo(d.getLicense()), null);
        // Binds the remaining fields, such as hostName, use and pid, to same-named properties,
        // skipping the fields already bound above.
        binder.bindInstanceFields(this);
        // Setting the bean copies all bound values into the fields and makes this record the one
        // that refresh and isEmptyForm see.
        binder.setBean(workingProcessInfo);
    }

    /**
     * Maps a usage code to its label; codes other than 0, 1 and 2 give an empty string.
     */
    private String getUseString(int number) {
        switch (number) {
            case 0:
                return "Нет";
            case 1:
                return "Да";
            case 2:
                return "Как резервный";
            default:
                return "";
        }
    }

    /**
     * Formats only the first range as low and high joined by a colon, for example bounds 1560 and
     * 1591 give "1560:1591"; an empty list makes get(0) throw.
     */
    private String getPortRange(List<IPortRangeInfo> portRanges) {
        IPortRangeInfo portRangesInfo = portRanges.get(0);
        return Integer.toString(portRangesInfo.getLowBound()).concat(":").concat(Integer.toString(portRangesInfo.getHighBound()));
    }

    /**
     * Returns true until a bind call has set a bean on the binder.
     */
    public boolean isEmptyForm() {
        if (binder.getBean() == null) {
            return true;
        }
        return false;
    }
}
