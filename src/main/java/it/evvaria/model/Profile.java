/*
 * Holds a user profile as a single Data object with account, identity and preference fields. Every
 * member is a plain getter or setter over one field, so nothing is checked, trimmed or defaulted:
 * unset strings read null and enabled reads false. Data is an inner class, so each Data needs an
 * enclosing Profile. The outer getData returns null until setData runs.
 */
package it.evvaria.model;

public class Profile {
	
	Data data ;
	
	
	/**
	 * Account states such as confirmed, accountActivation and credentialsNonExpired are strings;
	 * only enabled is a boolean. Callers testing the others must compare text, for example against
	 * "true", rather than use them as flags.
	 */
	public class Data{
		public String getAccountActivation() {
			return accountActivation;
		}
		public String getAccountActivationCode() {
			return accountActivationCode;
		}
		public String getConfirmed() {
			return confirmed;
		}
		public String getCredentialsNonExpired() {
			return credentialsNonExpired;
		}
		public String getDefaultGateID() {
			return defaultGateID;
		}
		public String getDefaultGateSerial() {
			return defaultGateSerial;
		}


		public String getFirstName() {
			return firstName;
		}
		public String getId() {
			return id;
		}
		public String getLastLoginHost() {
			return lastLoginHost;
		}
		public String getLastName() {
			return lastName;
		}
		public String getLocale() {
			return locale;
		}
		/**
		 * Returns the stored password exactly as it was set; this class neither hides nor
		 * transforms it.
		 */
		public String getPassword() {
			return password;
		}
	
		public String getPasswordRestoreCode() {
			return passwordRestoreCode;
		}
		public String getTimeZone() {
			return timeZone;
		}
	
		public String getUsername() {
			return username;
		}
		public boolean isEnabled() {
			return enabled;
		}
		public void setAccountActivation(String accountActivation) {
			this.accountActivation = accountActivation;
		}
		public void setAccountActivationCode(String accountActivationCode) {
			this.accountActivationCode = accountActivationCode;
		}
		public void setConfirmed(String confirmed) {
			this.confirmed = confirmed;
		}
		public void setCredentialsNonExpired(String credentialsNonExpired) {
			this.credentialsNonExpired = credentialsNonExpired;
		}
		public void setDefaultGateID(String defaultGateID) {
			this.defaultGateID = defaultGateID;
		}
		public void setDefaultGateSerial(String defaultGateSerial) {
			this.defaultGateSerial = defaultGateSerial;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}
		/**
		 * id is a String here, and setId stores it without parsing.
		 */
		public void setId(String id) {
			this.id = id;
		}
		public void setLastLoginHost(String lastLoginHost) {
			this.lastLoginHost = lastLoginHost;
		}
		public void setLastName(String lastName) {
			this.lastName = lastName;
		}
		public void setLocale(String locale) {
			this.locale = locale;
		}
		public void setPassword(String password) {
			this.password = password;
		}
	
		public void setPasswordRestoreCode(String passwordRestoreCode) {
			this.passwordRestoreCode = passwordRestoreCode;
		}
		public void setTimeZone(String timeZone) {
			this.timeZone = timeZone;
		}
	
		public void setUsername(String username) {
			this.username = username;
		}
		/**
		 * These fields are package-private, so other classes in it.evvaria.model can read and
		 * write them directly, bypassing the accessors above.
		 */
		String accountActivation;
		String accountActivationCode;
		String confirmed;
		String credentialsNonExpired ;
		String defaultGateID ;
		String defaultGateSerial ;
		boolean enabled;
		String firstName ;
		String id;
		String lastLoginHost ;
		String lastName ;
		String locale ;
		String password ;
	
		String passwordRestoreCode ;
		String timeZone ;
	
		String username ; 
		
	}
	
	
	public Data getData() {
		return data;
	}
	public void setData(Data data) {
		this.data = data;
	}

}
