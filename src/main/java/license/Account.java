package license;

/**
 * The user's account on the vendor site, bound from and to JSON.
 */
public class Account{
    public String id;
    public String password;
}
