package ro.renriza.ppbaui.login.continuous;

import ro.renriza.ppbaui.login.BaseCameraViewModel;

/**
 * Adds no members; its permission status comes from BaseCameraViewModel.
 */
public class ContinuousLoginViewModel extends BaseCameraViewModel {
}
