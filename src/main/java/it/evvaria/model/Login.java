/*
 * Read-only shape of a login reply: a status code and error text, an access token with the user's
 * profile, and a flag telling whether the account was already registered.
 */
package it.evvaria.model;

public class Login {

    private int status;
    private String error;
    private Data data;
    private AdditionalData additionalData;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public Data getData() {
        return data;
    }

    /**
     * Returns the additionalData field, which is null if it was never set.
     */
    public AdditionalData getAdditinalData() {
        return additionalData;
    }

    public static class Data {

        private String access_token;
        private UserData userData;

        public String getAccess_token() {
            return access_token;
        }

        public UserData getUserData() {
            return userData;
        }
    }

    public static class UserData {

        private String email;
        private String firstName;
        private String lastName;
        private String locale;
        private String timezone;
        /**
         * A boolean field that is never set reads as false, so isAuthorized() reports false unless
         * the value was set to true.
         */
        private boolean isAuthorized;

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getLocale() {
            return locale;
        }

        public String getTimezone() {
            return timezone;
        }

        public boolean isAuthorized() {
            return isAuthorized;
        }
    }

    public static class AdditionalData {

        private boolean alreadyRegistered;

        public boolean isAlreadyRegistered() {
            return alreadyRegistered;
        }
    }
}
