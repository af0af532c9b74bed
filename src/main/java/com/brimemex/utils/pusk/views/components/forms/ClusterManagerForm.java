/*
 * A read-only Vaadin form showing a cluster manager's description, host, port and PID from an
 * IClusterManagerInfo bean. The public bind stores the server and cluster context. The refresh
 * button then uses that context, together with the bound bean's manager id, to reload the data
 * through ServerServiceHelper and rebind it.
 */
package com.brimemex.utils.pusk.views.components.forms;

import com._1c.v8.ibis.admin.IClusterManagerInfo;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BeanValidationBinder;

import java.util.UUID;

public class ClusterManagerForm extends FormLayout {
	private TextField descr = new TextField("Описание");
	private TextField hostName = new TextField("Компьютер");
	private IntegerField mainPort = new IntegerField("IP Порт");
	private TextField pid = new TextField("PID");
	
	private BeanValidationBinder<IClusterManagerInfo> binder = 
			new BeanValidationBinder<>(IClusterManagerInfo.class);
	private HorizontalLayout refreshBtnsLayout;
	private ServerConfig serverConfig;
	private UUID clusterId;

	public ClusterManagerForm(ServerServiceHelper serverServiceHelper) {

		// Refresh works only after the public bind, which supplies serverConfig, clusterId and the
		// bean whose id is used.
		Button refreshBtn = ViewUtil.getRefreshBtn(p -> {
			var clusterManagerInfo = serverServiceHelper.getClusterManagerInfo(serverConfig, clusterId, 
					binder.getBean().getClusterManagerId());
			bind(clusterManagerInfo);
		});	
		
		refreshBtnsLayout = new HorizontalLayout(refreshBtn);
		refreshBtnsLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
		
		add(refreshBtnsLayout, descr, hostName, mainPort, pid);

		setResponsiveSteps(
				// Use one column by default
				new ResponsiveStep("0", 1));
		
		setWidth("40%");
	}

	public void bind(ServerConfig serverConfig, UUID clusterId, 
			IClusterManagerInfo clusterManagerInfo) {
		this.serverConfig = serverConfig;
		this.clusterId = clusterId;
		bind(clusterManagerInfo);
	}

	/**
	 * Fields bind to bean properties by matching names. setReadOnly(true) after setBean locks
	 * every bound field, including the values that refresh binds again.
	 */
	private void bind(IClusterManagerInfo clusterManagerInfo) {
		binder.bindInstanceFields(this);
		binder.setBean(clusterManagerInfo);
		binder.setReadOnly(true);
	}
}
