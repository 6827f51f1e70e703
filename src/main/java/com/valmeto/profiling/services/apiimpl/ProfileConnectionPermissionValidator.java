package com.valmeto.profiling.services.apiimpl;

import com.valmeto.platform.utils.namerefresolver.impl.EdrConnectionPermissionValidator;
import com.valmeto.repository.models.permission.Permission;
import com.valmeto.repository.models.permission.Recipient;

import java.util.EnumSet;

/**
 * Implements user level permission validation on connection objects.
 * The base class does most of the work; this class supplies the user to verify.
 */
public class ProfileConnectionPermissionValidator extends EdrConnectionPermissionValidator {

	/**
	 * Null until setRecipient is called, and getUserToVerify returns null until then.
	 */
	private Recipient recipient;

	/**
	 * Constructor taking permissions that must be validated
	 * @param permissions Permission-set that must be validated for the recipient (user)
	 */
	public ProfileConnectionPermissionValidator(EnumSet<Permission> permissions) {
		// The permission set is handed to the base class. NameResolverSingleton passes EXECUTE
		// only.
		super(permissions);
	}
	 
	/**
	 * Gets user that must be validated
	 * @return The recipient (user) that should be validated for permissions
	 */
	public Recipient getUserToVerify() {

		return recipient;
	}

	/**
	 * Sets user that must be validated
	 * @param recipient The user that must be validated
	 */
	public void setRecipient(Recipient recipient) {

		this.recipient = recipient;
	}
}
