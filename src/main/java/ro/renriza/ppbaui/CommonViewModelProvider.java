/*
 * Factory that passes the version and Ppba given to its constructor into every CommonViewModel it
 * creates.
 */
package ro.renriza.ppbaui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.SemanticVersion;

public class CommonViewModelProvider implements ViewModelProvider.Factory {

    private final SemanticVersion mLibraryVersion;
    private final Ppba mPpba;

    public CommonViewModelProvider(SemanticVersion libraryVersion, Ppba ppba) {
        mLibraryVersion = libraryVersion;
        mPpba = ppba;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts CommonViewModel or any supertype of it, such as ViewModel
        // itself, and returns a CommonViewModel for each of them; any other requested class throws
        // below.
        if (modelClass.isAssignableFrom(CommonViewModel.class)) {
            //noinspection unchecked
            return (T) new CommonViewModel(mLibraryVersion, mPpba);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
