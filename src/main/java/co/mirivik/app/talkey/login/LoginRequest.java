/*
 * Login actions a fragment asks its hosting activity to perform.
 */
package co.mirivik.app.talkey.login;

public interface LoginRequest {
    void signUp(String email, String password);
    void signIn(String email, String password);
    void loginWithGoogle();
    void loginWithFacebook();
}
