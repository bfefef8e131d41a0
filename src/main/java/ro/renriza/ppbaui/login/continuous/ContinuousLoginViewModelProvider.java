package ro.renriza.ppbaui.login.continuous;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ContinuousLoginViewModelProvider implements ViewModelProvider.Factory {
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The check accepts ContinuousLoginViewModel and any of its supertypes; for example,
        // asking for BaseCameraViewModel still returns a new ContinuousLoginViewModel, and any
        // other class throws.
        if (!modelClass.isAssignableFrom(ContinuousLoginViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }

        //noinspection unchecked
        return (T) new ContinuousLoginViewModel();
    }
}
