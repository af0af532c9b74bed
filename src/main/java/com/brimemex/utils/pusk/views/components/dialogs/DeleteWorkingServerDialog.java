/*
 * Confirms the removal of a working server from a cluster and hands it to
 * ServerServiceHelper.removeWorkingServer. Only when the helper returns true does the dialog
 * close, fire WorkingServerDeletedEvent on the current UI with the working server's id, and show a
 * success notification. On false it stays open and does nothing more.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.dto.WorkingServerDto;
import com.brimemex.utils.pusk.views.events.WorkingServerDeletedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.UUID;

public class DeleteWorkingServerDialog extends Dialog {
	
	 private Button okBtn = new Button("Удалить");
	 private Button cancelBtn = new Button("Отмена");		
		 
	 private final ServerServiceHelper serverServiceHelper;
	 
	public DeleteWorkingServerDialog(ServerServiceHelper serverServiceHelper,
			ServerConfig server, UUID clusterId, WorkingServerDto workingServerDto) {
		this.serverServiceHelper = serverServiceHelper;
		// Non-modal, like the infobase delete dialog, so the underlying view remains interactive
		// while it is shown.
		setModal(false);
		 		    
	    okBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);	    
	    
	    cancelBtn.addClickListener(event -> {
	        close();	        
	    });
	    okBtn.addClickListener(event -> {
	       // The whole DTO goes to the helper, while the event carries only its working server id
	       // together with the cluster id and server.
	       if (serverServiceHelper.removeWorkingServer(server, clusterId, workingServerDto)) {
	    	   close();
	    	   ComponentUtil.fireEvent(UI.getCurrent(), new WorkingServerDeletedEvent(this, false, 
	    			   clusterId, workingServerDto.getWorkingServerId(), server));
	    	   ViewUtil.showSuccessNotification("Рабочий сервер успешно удален");
	       }
	    });
	    
	    // The buttons sit in the footer, pushed to the right edge with Cancel placed before
	    // Delete.
	    HorizontalLayout horizontalLayout = new HorizontalLayout(cancelBtn, okBtn);
	    horizontalLayout.setWidthFull();
	    horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
	    
	    getFooter().add(horizontalLayout);	    	
	    
		H4 header = new H4("При удалении рабочего сервера может потребоваться перезапуск клиентских приложений."
				+ "Удалить рабочий сервер?");
		header.getStyle().set("margin", "0");
		VerticalLayout verticalLayout = new VerticalLayout(header);		
		verticalLayout.setPadding(false);				
		this.setWidth("400px");
		
		add(verticalLayout);
		
		
	}	
}
