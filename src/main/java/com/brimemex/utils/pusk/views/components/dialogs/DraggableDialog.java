/*
 * Base dialog that is non-modal, draggable and resizable, with a header row holding a title and a
 * cross button that closes it. The form constructor builds the header through the title-only
 * constructor, then sets the width and adds the form as the body. Subclasses and callers reach the
 * title and the button through the protected fields or the getters.
 */
package com.brimemex.utils.pusk.views.components.dialogs;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class DraggableDialog extends Dialog{
	
	protected H3 headerH3;
	protected Button closeButton = new Button(new Icon("lumo", "cross"));
	
	public DraggableDialog(String headerTitle, FormLayout form, String width) {
		this(headerTitle);
		this.setWidth(width);
		add(form);
		
	}	
	
	public DraggableDialog(String headerTitle) {
		this.setModal(false);
		this.setResizable(true);
		this.setDraggable(true);
		headerH3 = new H3(headerTitle);		
		// The draggable class marks the title as the handle Vaadin's Dialog uses for dragging. The
		// header class is a styling hook.
		headerH3.addClassNames("draggable", "header");				
		
		closeButton.addClickListener(event -> {
	        close();	        
	    });		
		
		closeButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		
		HorizontalLayout headerHorizontalLayout = new HorizontalLayout(headerH3,closeButton);
		headerHorizontalLayout.getStyle().set("padding-left", "8px");
		headerHorizontalLayout.setAlignItems(FlexComponent.Alignment.CENTER);		
		headerHorizontalLayout.setJustifyContentMode(com.vaadin.flow.component.orderedlayout.FlexComponent.JustifyContentMode.BETWEEN);		
		headerHorizontalLayout.setWidthFull();
		
		getHeader().add(headerHorizontalLayout);		
		
	}

	public H3 getHeaderH3() {
		return headerH3;
	}

	public Button getCloseButton() {
		return closeButton;
	}			

}
