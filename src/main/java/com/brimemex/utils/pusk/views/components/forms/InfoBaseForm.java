/*
 * Vaadin form for viewing, editing and creating a 1C infobase through a BeanValidationBinder over
 * IInfoBaseInfo. Callers either call the public bind to edit an existing infobase, or createNew to
 * start from a blank InfoBaseInfo with defaults. Both store the server config and cluster id that
 * the refresh and save handlers later pass to ServerServiceHelper. The isNew flag is set before
 * binding, and it decides whether name and security level get setters and whether save adds or
 * updates. In create mode several session and profile fields are hidden, while cancel,
 * locale/offset and the creation-mode checkbox appear; a successful add fires InfoBaseCreatedEvent
 * on the current UI.
 */
package com.brimemex.utils.pusk.views.components.forms;

import com._1c.v8.ibis.admin.IInfoBaseInfo;
import com._1c.v8.ibis.admin.InfoBaseInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.DateTimePickerCustom;
import com.brimemex.utils.pusk.views.events.InfoBaseCreatedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.Arrays;
import java.util.UUID;

public class InfoBaseForm extends FormLayout {

	private TextField name = new TextField("Имя");
	private TextField descr = new TextField("Описание");
	private ComboBox<Integer> securityLevel = new ComboBox<Integer>("Защищенное соединение");
	
	private TextField dbServerName = new TextField("Сервер баз данных");
	private ComboBox<String> dbms = new ComboBox<String>("Тип СУБД");
	private TextField dbName = new TextField("База данных");
	private TextField dbUser = new TextField("Пользователь сервера БД");
	private PasswordField dbPassword = new PasswordField("Пароль пользователя БД");
	
	private Checkbox licenseDistributionAllowed = new Checkbox("Разрешить выдачу лицензий сервером 1С:Предприятия");
	
	private Checkbox sessionsDenied = new Checkbox("Блокировка начала сеансов");
	private DateTimePickerCustom deniedFromCustom = new DateTimePickerCustom("Начало");
	private DateTimePickerCustom deniedToCustom = new DateTimePickerCustom("Окончание");
	private TextField deniedMessage = new TextField("Сообщение");
	private TextField permissionCode = new TextField("Код разрешения");
	private TextField deniedParameter = new TextField("Параметр блокировки");
	private Checkbox scheduledJobsDenied = new Checkbox("Блокировка регламентных заданий включена");
	
	private TextField externalSessionManagerConnectionString = new TextField("Внешнее управление сеансами");
	private Checkbox externalSessionManagerRequired = new Checkbox("Обязательное использование внешнего управления");
	
	private ComboBox<String> locale = new ComboBox<String>("Язык");
	private ComboBox<Integer> dateOffset = new ComboBox<Integer>("Смещение дат");
	
	private Checkbox infobaseCreationMode =  new Checkbox("Создать базу данных в случае ее отсутствия");
	
	private TextField securityProfileName = new TextField("Профиль безопасности");
    private TextField safeModeSecurityProfileName = new TextField("Профиль безопасности безопасного режима");
    
    private Button saveBtn = new Button("Сохранить");
    private Button cancelBtn = new Button("Отмена");
    
    private HorizontalLayout btnHorizontalLayout;
    private FormLayout localeAndOffsetLayout;
    
    /**
     * Holds the bean being edited; isEmptyForm reports true while no bean is set, and the refresh
     * and update paths read the infobase id and data back from it.
     */
    private BeanValidationBinder<IInfoBaseInfo> infoBaseBinder;
    
    private final ServerServiceHelper serverServiceHelper;
    /**
     * Set only by bind(ServerConfig, UUID, IInfoBaseInfo) or createNew, so one of them must run
     * before refresh or save is clicked.
     */
    private ServerConfig serverConfig;
    private UUID clusterId;
    /**
     * False after construction and after the public bind; true only after createNew.
     */
    private boolean isNew;
    private HorizontalLayout deniesHorizontalLayout;
    private HorizontalLayout refreshBtnLayout;
    
    /**
     * These must stay compile-time constants because getLocaleName uses them as switch case
     * labels.
     */
    private final String RU_LOCALE = "ru_RU";
    private final String EN_LOCALE = "en_US";
    private final String MS_SQL = "MSSQLServer";
    private final String POSTGRE_SQL = "PostgreSQL";
    private final String IBMDB2 = "IBMDB2";
    private final String ORACLE_DB = "OracleDatabase";
    
	public InfoBaseForm(ServerServiceHelper serverServiceHelper) {
		this.serverServiceHelper = serverServiceHelper;
		
		// Reloads the infobase by the current bean's id and rebinds the form to the fresh object;
		// createNew hides this button's layout.
		Button refreshBtn = ViewUtil.getRefreshBtn(e -> {
			IInfoBaseInfo infoBaseInfo = serverServiceHelper.getInfoBaseInfo(serverConfig, clusterId, infoBaseBinder.getBean().getInfoBaseId());
			bind(infoBaseInfo);
		});
		refreshBtnLayout = new HorizontalLayout(refreshBtn);
		refreshBtnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
		
		// Validation combines the asRequired checks below with Bean Validation annotations on
		// IInfoBaseInfo.
		infoBaseBinder = new BeanValidationBinder<IInfoBaseInfo>(IInfoBaseInfo.class);
		isNew = false;		
		configureComboboxes();
		
		dbPassword.setRevealButtonVisible(false);
		
		localeAndOffsetLayout = new FormLayout(locale, dateOffset);
		localeAndOffsetLayout.setWidthFull();
		// One column below 500px width, two at 500px and above; the same steps are used by the
		// other nested forms except dbFormLayout, which goes to three.
		localeAndOffsetLayout.setResponsiveSteps(
				new ResponsiveStep("0", 1),
				new ResponsiveStep("500px", 2));
		// Shown only in create mode, through setVisibleComponent(false).
		infobaseCreationMode.setVisible(false);
		localeAndOffsetLayout.setVisible(false);
		
		FormLayout dbFormLayout = new FormLayout(dbName, dbUser, dbPassword);
		dbFormLayout.setWidthFull();
		dbFormLayout.setResponsiveSteps(
				new ResponsiveStep("0", 1),
				new ResponsiveStep("500px", 3));
		
		deniesHorizontalLayout = new HorizontalLayout();
		deniesHorizontalLayout.addClassNames("thick-border");
		deniesHorizontalLayout.setWidthFull();
		
		sessionsDenied.getStyle().set("padding-top", "0px");
		FormLayout deniedForm = new FormLayout(sessionsDenied, deniedFromCustom, deniedToCustom, deniedMessage, permissionCode, deniedParameter, scheduledJobsDenied);
		deniedForm.setResponsiveSteps(
				new ResponsiveStep("0", 1),
				new ResponsiveStep("500px", 2));
		deniedForm.setWidthFull();
		// Both checkboxes span the full two-column row inside the blocking section.
		deniedForm.setColspan(sessionsDenied, 2);
		deniedForm.setColspan(scheduledJobsDenied, 2);
		deniesHorizontalLayout.add(deniedForm);
		
		
		configureSaveBtn();
		cancelBtn.setVisible(false);
		btnHorizontalLayout = new HorizontalLayout(cancelBtn, saveBtn);
		btnHorizontalLayout.setWidthFull();
		btnHorizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
		
		add(refreshBtnLayout,
			name,
			securityLevel,
			descr,
		
			dbServerName,
			dbms,
			dbFormLayout,
			localeAndOffsetLayout,
			licenseDistributionAllowed,
			
			deniesHorizontalLayout,
			
			externalSessionManagerConnectionString,
			externalSessionManagerRequired,
			securityProfileName,
	        safeModeSecurityProfileName,
			infobaseCreationMode,
			btnHorizontalLayout
		);

		setResponsiveSteps(
				new ResponsiveStep("0", 1),
				new ResponsiveStep("500px", 2));
		setColspan(refreshBtnLayout, 2);
		setColspan(descr, 2);
		setColspan(dbFormLayout, 2);
		setColspan(localeAndOffsetLayout, 2);
		setColspan(deniesHorizontalLayout, 2);
		setColspan(externalSessionManagerConnectionString, 2);
		setColspan(externalSessionManagerRequired, 2);
		setColspan(deniedMessage, 2);
		setColspan(infobaseCreationMode, 2);
		setColspan(licenseDistributionAllowed, 2);
		setColspan(btnHorizontalLayout, 2);
		
		setWidth("70%");
	}

	public Button getCancelBtn() {
		return cancelBtn;
	}

	private void configureSaveBtn() {
		saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		saveBtn.addClickListener(
			e -> {
				// validate() marks invalid fields in the UI; the early return keeps a bad form
				// from reaching the server.
				infoBaseBinder.validate();
				if(!infoBaseBinder.isValid()) {
					ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
					return;
				}
				if (isNew) {
					// The security level is read straight from the combo box, and writeBeanIfValid
					// copies the other bound values into this fresh object, not into the bound
					// bean.
					InfoBaseInfo infoBaseInfo = new InfoBaseInfo(securityLevel.getValue());
					infoBaseBinder.writeBeanIfValid(infoBaseInfo);

					UUID id = serverServiceHelper.addInfoBase(
							serverConfig,
							clusterId,
							infoBaseInfo,
							infobaseCreationMode.getValue()? 1: 0);
					// Only a non-null id fires the creation event and shows success.
					if(id!=null){
						ComponentUtil.fireEvent(UI.getCurrent(), new InfoBaseCreatedEvent(this, false, clusterId, id, serverConfig));
						ViewUtil.showSuccessNotification("Инфобаза успешно добавлена");
					}
				} else {
					// With setBean the binder writes valid field changes straight into the bound
					// bean, so the bean sent here already holds the edited values.
					if(serverServiceHelper.updateInfoBase(serverConfig, clusterId, infoBaseBinder.getBean())) {
						ViewUtil.showSuccessNotification("Инфобаза успешно изменена");
					}
				}
			}
		);
	}

	public HorizontalLayout getBtnHorizontalLayout() {
		return btnHorizontalLayout;
	}
	
	private void configureComboboxes() {
		// Labels come from getSecurityLevelName, so 1 shows as "Только соединение"; any value
		// outside 0–2 would get an empty label.
		securityLevel.setItems(Arrays.asList(0, 1, 2));
		securityLevel.setItemLabelGenerator(
				level -> getSecurityLevelName(level));
	
		dateOffset.setItems(Arrays.asList(0, 2000));
		
		locale.setItems(Arrays.asList(RU_LOCALE,EN_LOCALE));
		locale.setItemLabelGenerator(
				code -> getLocaleName(code));
		
		dbms.setItems(Arrays.asList(MS_SQL, POSTGRE_SQL, IBMDB2, ORACLE_DB));
	}

	private String getLocaleName(String n) {
		switch (n) {
		case RU_LOCALE:
			return "русский";
		case EN_LOCALE:
			return "английский";
	
		default:
			return "";
		}
	}

	/**
	 * true gives the edit layout and false the create layout; the last three components always
	 * take the opposite visibility of the rest.
	 */
	private void setVisibleComponent(boolean visible) {
		sessionsDenied.setVisible(visible);
		deniedMessage.setVisible(visible);
		deniedFromCustom.setVisible(visible);
		deniedToCustom.setVisible(visible);
		permissionCode.setVisible(visible);
		deniedParameter.setVisible(visible);
		externalSessionManagerConnectionString.setVisible(visible);
		externalSessionManagerRequired.setVisible(visible);
		securityProfileName.setVisible(visible);
		safeModeSecurityProfileName.setVisible(visible);
		
		cancelBtn.setVisible(!visible);
		localeAndOffsetLayout.setVisible(!visible);
		infobaseCreationMode.setVisible(!visible);
	}

	// Уровень защиты новой инфобазы передается в конструктор InfoBaseInfo при сохранении
	private void setSecurityLevel(int n) {
	}

	/**
	 * Entry point for editing an existing infobase; it resets isNew before binding so name and
	 * security level bind read-only.
	 */
	public void bind(ServerConfig serverConfig, UUID clusterId, IInfoBaseInfo infoBaseInfo) {
		isNew = false;
		this.serverConfig = serverConfig;
		this.clusterId = clusterId;
		bind(infoBaseInfo);		
	}
	
	private void bind(IInfoBaseInfo infoBaseInfo) {
		// A null setter makes a read-only binding, so in edit mode the name is shown but never
		// written back to the bean.
		infoBaseBinder.forField(name)
			.asRequired("Обязательное поле")
			.bind(
					item -> item.getName(), 
				isNew? 
				(item, value) -> item.setName(value):
				null);
		
		infoBaseBinder.forField(securityLevel)
			.asRequired("Обязательное поле")
			.bind(
					item -> item.getSecurityLevel(),
					isNew?
				(item, value) -> setSecurityLevel(value):
				null);
		
		infoBaseBinder.forField(dbServerName)
			.asRequired()
			.bind(
					item -> item.getDbServerName(), 
				  	(item, value) -> item.setDbServerName(value));
		infoBaseBinder.forField(dbms)
			.asRequired("Обязательное поле")
			.bind(
					item -> item.getDbms(), 
					(item, value) -> item.setDbms(value));
		infoBaseBinder.forField(dbName)
			.asRequired("Обязательное поле")
			.bind(
					item -> item.getDbName(), 
					(item, value) -> item.setDbName(value));
		// Repeats the dbServerName binding above, this time with a message for the required check.
		infoBaseBinder.forField(dbServerName)
			.asRequired("Обязательное поле")
			.bind(
					item -> item.getDbServerName(), 
					(item, value) -> item.setDbServerName(value));
		
		// The bean stores an int and the checkbox a boolean: 1 shows as checked and any other
		// number as unchecked, so a stored 2 appears unchecked and is written back as 0.
		infoBaseBinder.forField(licenseDistributionAllowed)
			.withConverter(
						flag -> flag? 1:0, 
						value -> (value==1))
			.bind(
					item -> item.getLicenseDistributionAllowed(), 
			  	(item, value) -> item.setLicenseDistributionAllowed(value));

		infoBaseBinder.forField(locale)
			.asRequired("Обязательное поле")
			.bind(
					item -> item.getLocale(), 
					(item, value) -> item.setLocale(value));
		infoBaseBinder.forField(dateOffset)
			.asRequired("Обязательное поле")
			.bind(
					item -> item.getDateOffset(), 
					(item, value) -> item.setDateOffset(value));
		
		// Binds the remaining member fields whose names match IInfoBaseInfo properties; fields
		// already bound above are skipped.
		infoBaseBinder.bindInstanceFields(this);
		// Setting the bean after all bindings loads the current values into every bound field; a
		// null bean clears them.
		infoBaseBinder.setBean(infoBaseInfo);
		// The date pickers take plain getter/setter callbacks instead of binder bindings, so they
		// are wired only when a bean exists.
		if(infoBaseInfo!=null) {
			deniedFromCustom.bind(date -> infoBaseInfo.setDeniedFrom(date), () ->infoBaseInfo.getDeniedFrom());
			deniedToCustom.bind(date -> infoBaseInfo.setDeniedTo(date), () -> infoBaseInfo.getDeniedTo());
		}
	}

	public boolean isEmptyForm() {
		if(infoBaseBinder.getBean() == null) return true;
		return false;
	}

	private String getSecurityLevelName(int n) {
		switch (n) {
		case 0:
			return "Выключено";
		case 1:
			return "Только соединение";
		case 2:
			return "Постоянно";
	
		default:
			return "";
		}
	}

	/**
	 * Switches the form into create mode; isNew must be true before bind runs so name and security
	 * level get writable bindings.
	 */
	public void createNew(ServerConfig serverConfig, UUID clusterId) {
		this.serverConfig = serverConfig;
		this.clusterId = clusterId;
		refreshBtnLayout.setVisible(false);
		isNew = true;
		scheduledJobsDenied.setLabel("Установить блокировку регламентных заданий");
		// Drops the framed look of the blocking section in create mode.
		deniesHorizontalLayout.getClassNames().set("thick-border", false);
		scheduledJobsDenied.getStyle().set("padding-top", "0px");
		infobaseCreationMode.getStyle().set("padding-top", "0px");
		
		setVisibleComponent(false);
		setSizeFull();
		// Defaults are applied after binding, so they go through the binder's setters into the new
		// bean.
		bind(new InfoBaseInfo());
		setDefaultValues();
	}
	
	private void setDefaultValues() {
		// Level 0 shows as "Выключено", the 2000 offset is the second offset option, and Russian
		// is the default locale.
		securityLevel.setValue(0);
		dateOffset.setValue(2000);
		locale.setValue(RU_LOCALE);		
	}
}
