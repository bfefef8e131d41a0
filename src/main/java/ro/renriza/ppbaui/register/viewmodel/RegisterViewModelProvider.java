/*
 * A ViewModelProvider.Factory that keeps the Ppba instance, rsid and initial registration data,
 * and passes them to each RegisterViewModel it creates, since that ViewModel has no no-argument
 * constructor.
 */
package ro.renriza.ppbaui.register.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.register.InitialRegisterData;

public class RegisterViewModelProvider implements ViewModelProvider.Factory {

    private final Ppba ppba;
    private final String rsid;
    private final InitialRegisterData initialRegisterData;

    public RegisterViewModelProvider(Ppba ppba,
                                     String rsid,
                                     InitialRegisterData initialRegisterData) {
        this.ppba = ppba;
        this.rsid = rsid;
        this.initialRegisterData = initialRegisterData;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also matches supertypes of RegisterViewModel; requests for any other
        // class throw IllegalArgumentException.
        if (modelClass.isAssignableFrom(RegisterViewModel.class)) {
            return (T) new RegisterViewModel(ppba, rsid, initialRegisterData);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
