/*
 * Holds the user's id, password and anonymouse flag; first start leaves anonymouse true, and
 * activation sets it false along with a new id and password. Because anonymouse is a boxed
 * Boolean, it may be null until it is set.
 */
package tri.gcon.fecava2022.Objects;

public class User {
    private String id;
    private String password;
    private Boolean anonymouse;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public Boolean getAnonymouse() { return anonymouse; }
    public void setAnonymouse(Boolean anonymouse) { this.anonymouse = anonymouse; }
}
