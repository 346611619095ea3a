// Stand-in written for this project (no camera on the host): a preview use case that never
// delivers frames.
package androidx.camera.core;

public class Preview {
    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
