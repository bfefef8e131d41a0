/*
 * Factory that hands the stored Ppba and lsid to each LoginViewModel it creates, since
 * ViewModelProvider cannot supply constructor arguments on its own.
 */
package ro.renriza.ppbaui.login.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ro.renriza.ppbacore.Ppba;

public class LoginViewModelProvider implements ViewModelProvider.Factory {
    private final Ppba ppba;
    private final String lsid;

    public LoginViewModelProvider(@NonNull Ppba ppba, String lsid) {
        this.ppba = ppba;
        this.lsid = lsid;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts LoginViewModel itself or any supertype of it, so the unchecked
        // cast below always holds.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            @SuppressWarnings("unchecked")
            T t = (T) new LoginViewModel(ppba, lsid);

            return t;
        }

        // Any other requested class is rejected rather than built.
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
