/*
 * Builds the argument-free navigation action from the login start screen to the continuous login
 * screen. The private constructor leaves only the static factory in use.
 */
package ro.renriza.ppbaui.login;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import ro.renriza.ppbaui.R;

public class LoginFragmentDirections {
    private LoginFragmentDirections() {
        // Empty constructor
    }

    public static NavDirections actionLoginStartFragmentToContinuousLoginFragment() {
        return new ActionOnlyNavDirections(R.id.action_loginStartFragment_to_continuousLoginFragment);
    }
}
