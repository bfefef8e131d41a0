/*
 * Factory for QrScannerViewModel: any requested class that QrScannerViewModel can be assigned to,
 * such as itself or ViewModel, gets a new instance, and other classes throw
 * IllegalArgumentException.
 */
package ro.renriza.ppbaui.qrscanner.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class QrScannerViewModelProvider implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if (modelClass.isAssignableFrom(QrScannerViewModel.class)) {
            return (T) new QrScannerViewModel();
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
