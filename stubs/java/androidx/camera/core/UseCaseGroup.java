// Stand-in for CameraX's UseCaseGroup (no served package): use cases bound together to one camera.
package androidx.camera.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UseCaseGroup {
    private final List<UseCase> useCases;

    private UseCaseGroup(List<UseCase> useCases) {
        this.useCases = Collections.unmodifiableList(useCases);
    }

    @NonNull
    public List<UseCase> getUseCases() {
        return useCases;
    }

    public static final class Builder {
        private final List<UseCase> useCases = new ArrayList<>();

        public Builder addUseCase(@NonNull UseCase useCase) {
            useCases.add(useCase);
            return this;
        }

        public Builder setViewPort(@NonNull ViewPort viewPort) {
            // Each frame is the lens's whole image, so the view port crops nothing.
            return this;
        }

        public UseCaseGroup build() {
            return new UseCaseGroup(new ArrayList<>(useCases));
        }
    }
}
