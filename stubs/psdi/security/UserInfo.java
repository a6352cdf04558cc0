// Stand-in for the host server's UserInfo: the user that a set of business objects is opened for.
package psdi.security;

/**
 * Holds no user data, unlike the server's UserInfo.
 */
public class UserInfo {
}
