/*
 * Factory that lets the ViewModelProvider build SelfieViewModel with a Ppba instance, which a
 * no-argument constructor could not supply.
 */
package ro.renriza.ppbaui.selfie.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ro.renriza.ppbacore.Ppba;

public class SelfieViewModelProvider implements ViewModelProvider.Factory {

    private final Ppba mPpba;

    public SelfieViewModelProvider(Ppba ppba) {
        mPpba = ppba;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts SelfieViewModel or any supertype of it. Other classes throw
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(SelfieViewModel.class)) {
            return (T) new SelfieViewModel(mPpba);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
