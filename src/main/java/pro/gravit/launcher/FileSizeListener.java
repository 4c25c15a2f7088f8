/*
 * Implements CuBEsOkyO8QEaG by passing each reported byte size straight to the target's
 * cUBEsOKYORLLAn method.
 */
package pro.gravit.launcher;

import java.nio.file.Path;

class FileSizeListener implements CuBEsOkyO8QEaG {
    final cUbesOKYoHYzSB target;

    FileSizeListener(CubESOkyOtYfzK context, cUbesOKYoHYzSB target) {
        this.target = target;
    }

    // Forwards reported sizes to the target
    @Override
    public void CUBEsOKyONHz1h(long size) {
        target.cUBEsOKYORLLAn(size);
    }

    /**
     * Path reports are ignored, so only size reports reach the target.
     */
    @Override
    public void CUBEsOKyONHz1h(Path path) {
    }
}
