/*
 * A Vaadin form that creates or edits a cluster definition through ServerServiceHelper and is
 * bound to an IClusterInfo bean. Callers first call either createNew or the public bind, and this
 * sets the mode in isNew and the ServerConfig that later calls use. Save validates the bound bean
 * and then registers or updates it. If the agent rejects the call for lack of authentication, a
 * lazily created dialog collects credentials and retries the same request. Success fires
 * ClusterCreatedEvent or ClusterEditedEvent on the current UI so other views can react.
 */
package com.brimemex.utils.pusk.views.components.forms;

import com._1c.v8.ibis.admin.ClusterInfo;
import com._1c.v8.ibis.admin.IClusterInfo;
import com.brimemex.utils.pusk.exceptions.AgentAuthenticationException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.components.dialogs.AuthorizationDialog;
import com.brimemex.utils.pusk.views.events.ClusterCreatedEvent;
import com.brimemex.utils.pusk.views.events.ClusterEditedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.Arrays;
import java.util.UUID;

public class ClusterForm extends FormLayout{
	private TextField name = new TextField("Имя кластера");
	private TextField hostName = new TextField("Компьютер");
	private IntegerField mainPort = new IntegerField("IP Порт");
	private ComboBox<Integer> securityLevel = new ComboBox<>("Защищенное соединение");

	private Span clusterRecyclingSpan = new Span("Перезапускать рабочие процессы");
	private IntegerField lifeTimeLimit = new IntegerField("Интервал перезапуска");
	private Checkbox clusterRecyclingKillProblemProcesses =
			new Checkbox("Принудительно завершать проблемные процессы");
	private Checkbox clusterRecyclingKillByMemoryWithDump =
			new Checkbox("Записывать дамп процесса при превышении критического объема памяти");
	
	private IntegerField expirationTimeout = new IntegerField("Проблемные процессы завершать через");
	private IntegerField sessionFaultToleranceLevel = new IntegerField("Уровень отказоустойчивости");
	private ComboBox<Integer> loadBalancingMode = new ComboBox<>("Режим распределения нагрузки");
	private Button saveBtn = new Button("Сохранить");
	private Button cancelBtn = new Button("Отмена");
	
	/**
	 * The binder is rebuilt on every bind, so it always reflects the current value of isNew.
	 */
	private BeanValidationBinder<IClusterInfo> binder; 
	private ServerConfig serverConfig;
	/**
	 * This is true only after createNew. It decides whether hostName and mainPort get setters, and
	 * whether Save registers or updates.
	 */
	private boolean isNew;
	private final ServerServiceHelper serverServiceHelper;
	private AuthorizationDialog authorizationDialog;
	private HorizontalLayout refreshBtnLayout;
	private HorizontalLayout btnHorizontalLayout;
	
	public ClusterForm(ServerServiceHelper serverServiceHelper) {	
		
		this.serverServiceHelper = serverServiceHelper;
		
		binder = new BeanValidationBinder<>(IClusterInfo.class);
		
		// The refresh action reloads the cluster by the bound bean's id, so it needs an earlier
		// bind to have set both the bean and serverConfig.
		Button refreshBtn = ViewUtil.getRefreshBtn(p -> {
			var clusterInfo = serverServiceHelper.getClusterInfo(serverConfig, 
					binder.getBean().getClusterId());
			bind(clusterInfo);
		});
		refreshBtnLayout = new HorizontalLayout(refreshBtn);
		refreshBtnLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
		
		lifeTimeLimit.setSuffixComponent(new Span("секунд"));
		expirationTimeout.setSuffixComponent(new Span("секунд"));
		// Security levels are integer codes 0 to 2, shown through getSecurityLevelName. For
		// example, 2 is displayed as "Постоянно".
		securityLevel.setItems(Arrays.asList(0, 1, 2));
		securityLevel.setItemLabelGenerator(
				p -> getSecurityLevelName(p));
		loadBalancingMode.setItems(Arrays.asList(0, 1));
		loadBalancingMode.setItemLabelGenerator(
				p -> getLoadBalancingMode(p));
		
		//Layout for the clusterRecycling fields
		HorizontalLayout clusterRecyclingHorizontalLayout = new HorizontalLayout();
		clusterRecyclingHorizontalLayout.addClassName("thick-border");
		clusterRecyclingHorizontalLayout.setWidthFull();
		
		FormLayout clusterRecyclingLayout = new FormLayout(clusterRecyclingSpan, lifeTimeLimit, 
				clusterRecyclingKillProblemProcesses, clusterRecyclingKillByMemoryWithDump);
		clusterRecyclingLayout.setResponsiveSteps(
				// Use one column by default
				new ResponsiveStep("0", 1), 
				// Use two columns, if the layout's width exceeds 500px
				new ResponsiveStep("500px", 2));
		clusterRecyclingLayout.setWidthFull();
		// The heading and both checkboxes span both columns, so only lifeTimeLimit sits in a
		// single column cell.
		clusterRecyclingLayout.setColspan(clusterRecyclingSpan, 2);
		clusterRecyclingLayout.setColspan(clusterRecyclingKillProblemProcesses, 2);
		clusterRecyclingLayout.setColspan(clusterRecyclingKillByMemoryWithDump, 2);
		
		clusterRecyclingHorizontalLayout.add(clusterRecyclingLayout);
		
		//save btn config
		configureSaveBtn();
		// The cancel button stays hidden unless the form is shown as a dialog, through
		// setDialogSettings.
		cancelBtn.setVisible(false);
		
		btnHorizontalLayout = new HorizontalLayout(cancelBtn, saveBtn);
		btnHorizontalLayout.setWidthFull();
		btnHorizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
		
		add(refreshBtnLayout, name, hostName, mainPort, securityLevel, clusterRecyclingHorizontalLayout,
				expirationTimeout, sessionFaultToleranceLevel, loadBalancingMode, btnHorizontalLayout);

		setResponsiveSteps(
			    // Use one column by default
			    new ResponsiveStep("0", 1), 
			    // Use two columns, if the layout's width exceeds 500px
			    new ResponsiveStep("500px", 2));
		
		setColspan(refreshBtnLayout, 2);
		setColspan(clusterRecyclingHorizontalLayout, 2);
		setColspan(btnHorizontalLayout, 2);
		
		setWidth("70%");
	}

	public HorizontalLayout getBtnHorizontalLayout() {
		return btnHorizontalLayout;
	}
	
	private void configureSaveBtn() {
		saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		// Nothing is sent to the server while any required field is empty. The user only gets an
		// error notification.
		saveBtn.addClickListener(p -> {
			binder.validate();
			if (!binder.isValid()) {
				ViewUtil.showErrorNotification("Проверьте корректность введенных данных");
				return;
			}
			
			reqClusterInfo();
		});
	}
	
	private void configureAuthorizationDialog() {
		// The dialog and its listeners are created once. Without this guard, each authentication
		// failure would add another OK listener, and one click would retry the request several
		// times.
		if (authorizationDialog!=null) {
			return;
		}
		authorizationDialog = new AuthorizationDialog("Аутентификация сервера");
		authorizationDialog.getOkBtn().addClickListener(p -> {
			var credentials = new AuthorizationCredentials();
			// The credentials are written into a new object on each click, and it is passed to the
			// server helper. It is stored in AuthorizationDataUtil under the server key only after
			// the helper reports success.
			authorizationDialog.writeBean(credentials);
			boolean isSuccess = serverServiceHelper.addServerAuthorization(serverConfig, 
					credentials);
			if (isSuccess) {
				authorizationDialog.close();
				AuthorizationDataUtil.addServerData(serverConfig.getServerKey(), credentials);
				// After authentication succeeds, the pending create or update is retried with the
				// same bound bean. Another failure opens the dialog again.
				reqClusterInfo();
			}
		});
		
		authorizationDialog.getCancelBtn().addClickListener(p -> {
			authorizationDialog.close();
		});
	}
	
	private void reqClusterInfo() {
		if (isNew) {
			// The id stays null if authentication fails, so no event or success message follows.
			// The same holds for the update branch through isUpdated.
			UUID id = null;
			try {
				id = serverServiceHelper.regClusterInfo(serverConfig, binder.getBean());
			} catch (AgentAuthenticationException e) {
				configureAuthorizationDialog();
				authorizationDialog.open();
			}
			if (id!=null) {
				ComponentUtil.fireEvent(UI.getCurrent(), 
						new ClusterCreatedEvent(this, false, id, serverConfig));
				ViewUtil.showSuccessNotification("Кластер успешно добавлен");
			}
		}else {
			boolean isUpdated = false;
			try {
				isUpdated = serverServiceHelper.updateClusterInfo(serverConfig, 
						binder.getBean());
			}catch (AgentAuthenticationException e) {
				configureAuthorizationDialog();
				authorizationDialog.open();
			} 
			if (isUpdated) {
				ComponentUtil.fireEvent(UI.getCurrent(), new ClusterEditedEvent(this, 
						false, binder.getBean(), serverConfig));
				ViewUtil.showSuccessNotification("Кластер успешно изменен");
			}
		}
	}

	/**
	 * This maps the load balancing code to its label. It returns an empty string for any code
	 * other than 0 or 1.
	 */
	private String getLoadBalancingMode(int mode) {
		switch (mode) {
		case 0:
			return "Приоритет по производительности";
		case 1:
			return "Приоритет по памяти";
		}
		return "";
	}

	public void bind(ServerConfig serverConfig, IClusterInfo clusterInfo,
			boolean isDialog) {		
		// The mode must be reset before binding, because the private bind reads isNew when it
		// decides whether hostName and mainPort get setters.
		isNew = false;
		this.serverConfig = serverConfig;
		
		if(isDialog)
			setDialogSettings();
		
		bind(clusterInfo);
	}

	private void bind(IClusterInfo clusterInfo) {
		// Existing bindings are removed first, so a repeated bind does not stack a second binding
		// on each field.
		binder.getFields().toList().forEach(binder::removeBinding);
		binder.forField(name)
			.asRequired("Обязательное поле")
			.bind(
					p -> p.getName(), 
					(p, v) -> p.setName(v));
		
		// When editing, the setter is null, so the binding is read-only and the host cannot be
		// changed for an existing cluster. The same applies to mainPort below.
		binder.forField(hostName)
			.asRequired("Обязательное поле")
			.bind(
				p -> p.getHostName(), isNew ?
				(p,v) -> p.setHostName(v) : null);
		
		binder.forField(mainPort)
			.asRequired("Обязательное поле")
			.bind(
				p -> p.getMainPort(), 
				isNew ?
				(p,v) -> p.setMainPort(v) : null);
		
		binder.forField(securityLevel)
			.asRequired("Обязательное поле")
			.bind(
				p -> p.getSecurityLevel(), 
				(p,v) -> p.setSecurityLevel(v));
		
		binder.forField(lifeTimeLimit)
			.asRequired("Обязательное поле")
			.bind(
				p -> p.getLifeTimeLimit(), 
				(p,v) -> p.setLifeTimeLimit(v));

		binder.forField(expirationTimeout)
			.asRequired("Обязательное поле")
			.bind(
				p -> p.getExpirationTimeout(), 
				(p,v) -> p.setExpirationTimeout(v));
		
		binder.forField(sessionFaultToleranceLevel)
			.asRequired("Обязательное поле")
			.bind(
				p -> p.getSessionFaultToleranceLevel(), 
				(p,v) -> p.setSessionFaultToleranceLevel(v));
		
		binder.forField(loadBalancingMode)
			.asRequired("Обязательное поле")
			.bind(
				p -> p.getLoadBalancingMode(), 
				(p,v) -> p.setLoadBalancingMode(v));
		
		// This binds the remaining member fields whose names match bean properties, such as the
		// recycling options. Fields already bound above are left as they are.
		binder.bindInstanceFields(this);
		// setBean makes the binder write valid field changes straight into clusterInfo. Save
		// therefore sends the same object the user edited.
		binder.setBean(clusterInfo);
	}
	
	/**
	 * This returns true until some bind has attached a bean.
	 */
	public boolean isEmptyForm() {
		if (binder.getBean() == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * For example, 1 maps to "Только соединение". Codes outside 0 to 2 give an empty label.
	 */
	private String getSecurityLevelName(int level) {
		switch (level) {
			case 0: return "Выключено";
			case 1: return "Только соединение";
			case 2: return "Постоянно";
			default: return "";
		}
	}
	
	public Button getCancelBtn() {
		return cancelBtn;
	}

	public void createNew(ServerConfig serverConfig) {
		this.serverConfig = serverConfig;
		// isNew must be set before bind(new ClusterInfo()) so that hostName and mainPort are bound
		// with setters.
		isNew = true;
		setDialogSettings();
		bind(new ClusterInfo());
		binder.setReadOnly(false);
		// The defaults are applied after setBean, so the blank bean's values do not overwrite
		// them. Through the binding they also reach the new ClusterInfo.
		setDefaultValues();
	}
	
	private void setDialogSettings(){
		cancelBtn.setVisible(true);
		refreshBtnLayout.setVisible(false);
		setSizeFull();
	}
	
	private void setDefaultValues() {
		clusterRecyclingKillProblemProcesses.setValue(true);
		expirationTimeout.setValue(60);
	}
}
