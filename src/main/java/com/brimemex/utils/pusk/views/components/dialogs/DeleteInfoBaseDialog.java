/*
 * Asks how to delete an infobase from a cluster, then runs the deletion through
 * ServerServiceHelper with the chosen drop mode (0, 1 or 2, described at dropMode). The OK click
 * first tries without credentials. If the helper throws InfoBaseAuthenticationException, an
 * authorization dialog is built lazily and opened, and its OK click repeats the same deletion with
 * the entered credentials. Around each attempt, temporary UI listeners turn the service's
 * DeleteInfobaseEvent and DeleteNonExistingDatabase into success notifications. A successful
 * attempt fires InfoBaseDeletedEvent on the current UI, and only then does the dialog close.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com._1c.v8.ibis.admin.IInfoBaseInfoShort;
import com.brimemex.utils.pusk.exceptions.InfoBaseAuthenticationException;
import com.brimemex.utils.pusk.model.AuthorizationCredentials;
import com.brimemex.utils.pusk.model.ServerConfig;
import com.brimemex.utils.pusk.model.event.infobase.DeleteInfobaseEvent;
import com.brimemex.utils.pusk.model.event.infobase.DeleteNonExistingDatabase;
import com.brimemex.utils.pusk.views.events.InfoBaseDeletedEvent;
import com.brimemex.utils.pusk.views.helpers.ServerServiceHelper;
import com.brimemex.utils.pusk.views.utils.AuthorizationDataUtil;
import com.brimemex.utils.pusk.views.utils.ViewUtil;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.util.UUID;

public class DeleteInfoBaseDialog extends Dialog {
	
	 private Button okBtn = new Button("Удалить");
	 private Button cancelBtn = new Button("Отмена");		
	// ИБ будет удалена из кластера, но не будет удалена из СУБД (0)
	// ИБ будет удалена из кластера и удалена из СУБД.  (1)	 
	// Из ИБ будет удалено всё содержимое, ИБ останется зарегистрированной в кластере и не будет удалена из СУБД  (2) 	 
	 private RadioButtonGroup<Integer> dropMode = new RadioButtonGroup<>();
	 
	 private final ServerServiceHelper serverServiceHelper;
	 
	 /**
	  * Created on the first authentication failure and then reused, so its button listeners are
	  * attached once per delete dialog.
	  */
	 private AuthorizationDialog authorizationDialog;

	public DeleteInfoBaseDialog(ServerServiceHelper serverServiceHelper,
			ServerConfig server, UUID clusterId, IInfoBaseInfoShort infoBaseShort) {
		this.serverServiceHelper = serverServiceHelper;
		// Non-modal, so the authorization dialog opened on top of it and the rest of the view stay
		// usable.
		setModal(false);
		
	    dropMode.setItems(0, 1, 2);
	    // Preselects mode 0, which unregisters the infobase from the cluster but leaves the
	    // database and its data untouched.
	    dropMode.setValue(0);
	    dropMode.setItemLabelGenerator(n -> getDropModeName(n) );
	    
	    	    	    
	    
	    okBtn .addThemeVariants(ButtonVariant.LUMO_PRIMARY);	    
	    
	    cancelBtn.addClickListener(event -> {
	        close();	        
	    });
	    okBtn.addClickListener(event -> {
	       // A null credentials argument selects the unauthenticated attempt. On an authentication
	       // failure this returns false, so the dialog stays open behind the authorization dialog.
	       if (removeInfoBase(server, clusterId, infoBaseShort.getInfoBaseId(), null)) {
	    	   close();
	       }
	    });
	    
	    HorizontalLayout horizontalLayout = new HorizontalLayout(cancelBtn, okBtn);
	    horizontalLayout.setWidthFull();
	    horizontalLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
	    
	    getFooter().add(horizontalLayout);	    	
	    
		H4 header = new H4("При удалении информационной базы \""+infoBaseShort.getName()+"\" можно выбрать одно их 3-х действий над базой данных, в которой содержатся данные информационной базы");
		header.addClassName("header");
		VerticalLayout verticalLayout = new VerticalLayout(header, this.dropMode);		
		verticalLayout.setPadding(false);				
		this.setWidth("600px");
		
		add(verticalLayout);
		
		
	}

	/**
	 * Returns true only when the helper reports success. An authentication failure leaves the
	 * result false and opens the authorization dialog instead of propagating. The listeners are
	 * registered before the helper call, so service events produced during it are caught.
	 */
	private boolean removeInfoBase(ServerConfig server, UUID clusterId, UUID infoBaseId, AuthorizationCredentials authCredentials) {
		boolean isRemovingSuccess = false;
		Registration deletedRegistration = ComponentUtil.addListener(
				UI.getCurrent(),
				DeleteInfobaseEvent.class,
				event -> {
								ViewUtil.showSuccessNotification("Инфобаза успешно удалена");
				});
		Registration nonExistingRegistration = ComponentUtil.addListener(
				UI.getCurrent(),
				DeleteNonExistingDatabase.class,
				event -> {
				ViewUtil.showSuccessNotification("Инфобаза успешно удалена из кластера");
				});
		
		// Credentials are non-null only when this is called from the authorization dialog's OK
		// handler.
		if (authCredentials != null) {
			isRemovingSuccess = serverServiceHelper
					.removeInfoBase(server, clusterId, infoBaseId, dropMode.getValue(),
							authCredentials);
		} else {
			try {
				 isRemovingSuccess = serverServiceHelper
						.removeInfoBase(server, clusterId, infoBaseId, dropMode.getValue());			
			} catch (InfoBaseAuthenticationException ex) {
				// After the dialog is opened the exception is not rethrown, so this call fires no
				// deleted event and returns false.
				configureAuthorizationDialog(server, clusterId, infoBaseId);
				authorizationDialog.open();
				
			}		
		}		
		
		if (isRemovingSuccess) {			
			// Listeners on the current UI are told which server, cluster and infobase were
			// removed.
			ComponentUtil.fireEvent(UI.getCurrent(), new InfoBaseDeletedEvent(this, false, clusterId, infoBaseId, server));
		}				
		// снимаем слушателей после событий сервиса, которые стоят в очереди UI раньше
		UI.getCurrent().access(() -> {
			deletedRegistration.remove();
			nonExistingRegistration.remove();
		});
		
		return isRemovingSuccess;
	}

	private void configureAuthorizationDialog(ServerConfig server, UUID clusterId, UUID infoBaseId) {
		// The early return keeps a second authentication failure from stacking duplicate click
		// listeners on the same buttons.
		if (this.authorizationDialog != null) {
			return;
		}
		
		this.authorizationDialog = new AuthorizationDialog("Аутентификация в информационной базе");
		
		authorizationDialog.getOkBtn().addClickListener(event -> {
		    AuthorizationCredentials authCreds  = new AuthorizationCredentials();
		    
		    authorizationDialog.writeBean(authCreds);
		    
		    // Re-enters removeInfoBase with credentials, so this attempt registers its own pair of
		    // notification listeners too.
		    boolean isRemovingSuccess  = removeInfoBase(server, clusterId,  infoBaseId, authCreds);
			if (isRemovingSuccess) {
				// Credentials are stored through AuthorizationDataUtil only after they have worked
				// for this deletion. On failure both dialogs stay open for another try.
				AuthorizationDataUtil.addInfoBaseData(server.getServerKey(), clusterId, infoBaseId, authCreds);
				authorizationDialog.close();
				close();
			}
		});
		
		authorizationDialog.getCancelBtn().addClickListener(event -> {
	        authorizationDialog.close();	        
	    });
		
	}

	/**
	 * Maps the radio values 0, 1 and 2 to labels. Any other value yields an empty string, which
	 * cannot occur because only those three items are set.
	 */
	private String getDropModeName(int n) {
		switch (n) {
		case 0:
			return "Оставить базу данных и её содержимое без изменений";
		case 1:
			return "Удалить базу данных целиком";
		case 2:
			return "Очистить базу данных, убрав из нее данные информационной базы";

		default:
			break;
		}
		
		return "";
	}	
	
	

}
