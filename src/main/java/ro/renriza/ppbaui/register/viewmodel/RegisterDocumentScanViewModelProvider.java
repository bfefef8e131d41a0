/*
 * A ViewModelProvider.Factory that builds RegisterDocumentScanViewModel with the Ppba instance and
 * the shared RegisterViewModel, two arguments a default factory could not pass in.
 */
package ro.renriza.ppbaui.register.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ro.renriza.ppbacore.Ppba;

public class RegisterDocumentScanViewModelProvider implements ViewModelProvider.Factory {

    private final Ppba ppba;
    private final RegisterViewModel registerViewModel;

    public RegisterDocumentScanViewModelProvider(Ppba ppba, RegisterViewModel registerViewModel) {
        this.ppba = ppba;
        this.registerViewModel = registerViewModel;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts the exact class or any of its supertypes; any other request
        // throws.
        if (modelClass.isAssignableFrom(RegisterDocumentScanViewModel.class)) {
            return (T) new RegisterDocumentScanViewModel(ppba, registerViewModel);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
