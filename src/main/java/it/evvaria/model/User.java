/*
 * Account details set once through the constructor and then only read: password, email, timezone,
 * language, first and last name.
 */
package it.evvaria.model;

public class User {

    private String password;
    private String email;
    private String timezone;
    private String language;
    private String firstName;
    private String lastName;

    /**
     * Arguments are stored as given, with no checks, in the order password, email, timezone,
     * language, firstName, lastName; swapping two strings still compiles but stores the wrong
     * values.
     */
    public User(String password, String email, String timezone, String language, String firstName, String lastName) {
        this.password = password;
        this.email = email;
        this.timezone = timezone;
        this.language = language;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLanguage() {
        return language;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
