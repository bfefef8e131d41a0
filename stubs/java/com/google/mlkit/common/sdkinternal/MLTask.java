// Stand-in for ML Kit's MLTask (no served package): the model-backed work a MobileVisionBase runs on its executor; nothing here runs one.
package com.google.mlkit.common.sdkinternal;

public abstract class MLTask<ResultT, InputT> {
}
