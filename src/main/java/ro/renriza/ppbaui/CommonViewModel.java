/*
 * Holds the library version and the Ppba instance for screens to share. It takes them through its
 * constructor, so it has to be created through CommonViewModelProvider rather than the default
 * no-argument factory.
 */
package ro.renriza.ppbaui;

import androidx.lifecycle.ViewModel;

import ro.renriza.ppbacore.Ppba;
import ro.renriza.ppbacore.SemanticVersion;

public class CommonViewModel extends ViewModel {

    private final SemanticVersion mLibraryVersion;

    private final Ppba mPpba;

    public CommonViewModel(SemanticVersion libraryVersion, Ppba ppba) {
        mLibraryVersion = libraryVersion;
        mPpba = ppba;
    }

    public SemanticVersion getLibraryVersion() {
        return mLibraryVersion;
    }

    public Ppba getPpba() {
        return mPpba;
    }
}
