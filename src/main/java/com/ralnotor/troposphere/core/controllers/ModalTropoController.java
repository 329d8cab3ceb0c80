package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.core.NavigationManager;

/**
 * Modal tropo controller module.
 */
public class ModalTropoController extends TropoController {

	/**
	 * Initializes the object.
	 * @param manager The NavigationManager
	 */
	public ModalTropoController(NavigationManager manager) {
		super(manager, "application/x-modal-tropo+json");
	}

	@Override
	protected void showView() {
		// The view is shown as a modal rather than as the main view.
		manager.getLayoutManager().setModal(view, this);
	}

}
